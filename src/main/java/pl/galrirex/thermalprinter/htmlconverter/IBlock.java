package pl.galrirex.thermalprinter.htmlconverter;

/**
 * Common type of parsed receipt parts; getPrint gives each part's printable text.
 */
public interface IBlock {
    String getPrint();
}
