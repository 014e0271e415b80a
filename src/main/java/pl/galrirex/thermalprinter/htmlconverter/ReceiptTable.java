package pl.galrirex.thermalprinter.htmlconverter;

import java.util.ArrayList;

/**
 * Lays out a parsed HTML table as fixed-width text for the default font. getPrint first gives each
 * column the largest minimum width of its cells. It then widens or narrows the columns one step at
 * a time until the widths plus one-space separators exactly fill the line. Finally it renders
 * every cell at its column width and joins the cells of each row side by side, dropping rows whose
 * cells produce no text. The cell grid is indexed [row][column].
 */
public class ReceiptTable implements IBlock {
    private int columnsCount;
    private int rowsCount;
    private ReceiptCell[][] table;
    PrinterConfig printerConfig;


    public ReceiptTable(int columnsCount, int rowsCount, PrinterConfig printerConfig) {
        this.printerConfig = printerConfig;
        setColumnsCount(columnsCount);
        setRowsCount(rowsCount);
        setTable(new ReceiptCell[rowsCount][columnsCount]);
    }

    /**
     * x selects the row and y the column; HtmlConverter passes (row, column).
     */
    public void setCell(int x, int y, ReceiptCell cell) {
        getTable()[x][y] = cell;
    }


    @Override
    public String getPrint() {
        String result = "";
        if (getRowsCount() > 0 && getColumnsCount() > 0) {

            // The line length is always the default-font one, 32 or 48, whatever font sizes the
            // cell texts have.
            int maxPrintWidthForFontSize = FontSizes.GetMaxLenghtForFontSizeAndPrinterWidth(FontSizes.FONT_SIZE_DEFAULT, printerConfig.is80MmPrinter());
            ArrayList<char[]> cellsInLine = new ArrayList<>();
            int[] minWidthPerColumn = new int[getColumnsCount()];

            //Otrzymanie dopuszczalnej szerokosci kolumny. Bazuje na tekstach najszerszych we wszystkich komorkach
            // w danej kolumnie
            for (ReceiptCell[] row : getTable()) {
                int currentColumn = 0;
                for (ReceiptCell cell : row) {
                    if (cell != null) {
                        int cellMinWidth = cell.getMinWidthCell();
                        if (minWidthPerColumn[currentColumn] < cellMinWidth) {
                            minWidthPerColumn[currentColumn] = cellMinWidth;
                        }
                        // Each column is capped at the full line width.
                        if (minWidthPerColumn[currentColumn] > maxPrintWidthForFontSize) {
                            minWidthPerColumn[currentColumn] = maxPrintWidthForFontSize;
                        }
                    }
                    currentColumn++;
                }
            }

            int currentColumn = -1;
            // Adjusts the columns round-robin, starting at column 0. Each pass moves the total one
            // step toward the line width, so the loop ends after as many passes as the gap. For
            // example, on a 48-character line the widths {10,5,20} total 37 with separators, and
            // 11 increments give {14,9,23}, which total 48.
            while (sumAllWidths(minWidthPerColumn) != maxPrintWidthForFontSize) {
                currentColumn++;

                if (currentColumn < 0 || currentColumn >= minWidthPerColumn.length) {
                    currentColumn = 0;
                }

                int sum = sumAllWidths(minWidthPerColumn);
                if (sum > maxPrintWidthForFontSize) {
                    minWidthPerColumn[currentColumn]--;
                } else {
                    minWidthPerColumn[currentColumn]++;
                }
            }

            for (ReceiptCell[] row : getTable()) {
                ArrayList<char[]> cellsInLineFromAllCells = new ArrayList<>();
                boolean rowHasText = false;

                currentColumn = 0;
                for (ReceiptCell cell : row) {
                    // A null cell, left by a row with fewer td cells, renders as an empty list and
                    // gets the blank padding below.
                    ArrayList<char[]> cellsForPrint = cell != null ? cell.getPrintForWidth(minWidthPerColumn[currentColumn], FontSizes.FONT_SIZE_DEFAULT) : new ArrayList<char[]>();
                    // A missing or empty cell still takes its column's width, in blanks.
                    if (cellsForPrint.isEmpty()) {
                        cellsForPrint.add(getEmptyLineWithWidth(minWidthPerColumn[currentColumn]));
                    } else {
                        rowHasText = true;
                    }
                    if (currentColumn == 0) {
                        // The first column's lines become the row buffer, and the later columns
                        // are appended to it line by line.
                        cellsInLineFromAllCells = cellsForPrint;
                    } else {
                        mergeLinesHorizontal(cellsInLineFromAllCells, cellsForPrint, FontSizes.GetMaxLenghtForFontSizeAndPrinterWidth(FontSizes.FONT_SIZE_DEFAULT, printerConfig.is80MmPrinter()));
                    }
                    currentColumn++;
                }
                // A row without any text (e.g. only th cells) still prints nothing.
                if (rowHasText) {
                    cellsInLine.addAll(cellsInLineFromAllCells);
                }

            }
            // Each line of every kept row ends with a newline.
            result = lineArrayToString(cellsInLine);
        } else {
            // A table with no rows or no td cells still gives one newline.
            result = "\n";//Dodaj znak przejscia do nowej linii
        }
        return result;
    }

    private String lineArrayToString(ArrayList<char[]> cellsInLine) {
        String result = "";
        for (char[] cellLine : cellsInLine) {
            result += new String(cellLine) + "\n";
        }
        return result;
    }

    /**
     * The shorter side is padded with blank lines as wide as its previous line was before the
     * merge, so later columns stay aligned. An empty side starts from a zero-length line.
     */
    private void mergeLinesHorizontal(ArrayList<char[]> cellsInLineFromAllCells, ArrayList<char[]> newCells, int maxLineWidth) {
        // Runs as many passes as the taller side has lines.
        int maxLoopCount = cellsInLineFromAllCells.size() > newCells.size() ? cellsInLineFromAllCells.size() : newCells.size();

        for (int i = 0; i < maxLoopCount; i++) {
            if (i >= cellsInLineFromAllCells.size()) {
                if (i == 0) {
                    cellsInLineFromAllCells.add(new char[0]);
                } else {
                    // For example, if the previous merged line is "abc de" (6 characters) and the
                    // new side's previous line is "de" (2), the padding is 6 - 2 - 1 = 3 spaces,
                    // the left part's width before the merge.
                    cellsInLineFromAllCells.add(getEmptyLineWithWidth(cellsInLineFromAllCells.get(i - 1).length - newCells.get(i - 1).length - 1));
                }
            }

            if (i >= newCells.size()) {
                if (i == 0) {
                    newCells.add(new char[0]);
                } else {
                    // The new side is padded with spaces to the width of its own previous line.
                    newCells.add(getEmptyLineWithWidth(newCells.get(i - 1).length));
                }
            }

            cellsInLineFromAllCells.set(i, addTwoColumnText(cellsInLineFromAllCells.get(i), newCells.get(i)));
        }
    }

    private char[] addTwoColumnText(char[] column1, char[] column2) {
        // Joins the two lines with one space: "ab" and "cd" give "ab cd".
        char[] result = new char[column1.length + column2.length + 1];
        for (int i = 0; i < result.length; i++) {
            if (i < column1.length) {
                result[i] = column1[i];
            }
            if (i == column1.length) {
                result[i] = ' ';
            }
            if (i > column1.length) {
                result[i] = column2[i - column1.length - 1];
            }
        }
        return result;
    }

    private char[] getEmptyLineWithWidth(int width) {
        // A width of 0 gives an empty array.
        char[] result = new char[width];
        for (int i = 0; i < result.length; i++) {
            result[i] = ' ';
        }
        return result;
    }

    /**
     * Metoda sumuje szerokosci kolumn. Dodaje do tego liczbe kolumn -1 , ktora reprezentuje liczbe | pomiedzy kolumnami
     *
     * @param minWidthPerColumn - tablica liczb reprezentujaca minimalna szerokosc kolumny
     * @return suma szerokosc
     */
    private int sumAllWidths(int[] minWidthPerColumn) {
        // For example, {14,9,23} gives 46 + 2 = 48. With zero columns the result is -1, which
        // getPrint avoids by checking the counts first.
        int sum = 0;
        for (int col : minWidthPerColumn)
            sum += col;
        sum += minWidthPerColumn.length - 1;
        return sum;
    }

    public void setColumnsCount(int columnsCount) {
        this.columnsCount = columnsCount;
    }

    public int getRowsCount() {
        return rowsCount;
    }

    public void setRowsCount(int rowsCount) {
        this.rowsCount = rowsCount;
    }

    public int getColumnsCount() {
        return columnsCount;
    }

    public ReceiptCell[][] getTable() {
        return table;
    }

    public void setTable(ReceiptCell[][] table) {
        this.table = table;
    }
}
