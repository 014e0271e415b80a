package pl.galrirex.thermalprinter.htmlconverter;

/**
 * Holds one flag that selects the 80mm line lengths and image width; it is false until
 * setIs80MmPrinter is called.
 */
public class PrinterConfig {
    private boolean is80MmPrinter;

    public boolean is80MmPrinter() {
        return is80MmPrinter;
    }

    public void setIs80MmPrinter(boolean is80MmPrinter) {
        this.is80MmPrinter = is80MmPrinter;
    }
}
