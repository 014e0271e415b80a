/*
 * Turns an HTML receipt into a flat list of IBlock print blocks in document order. Both entry
 * points normalise line breaks, parse the markup with Jsoup and pass the document to processNode.
 * That method walks the tree depth-first: text nodes become ReceiptText blocks, img, table and hr
 * elements become their own blocks, and any other element is only descended into. All process
 * methods read the static PrinterConfig, which each convert call overwrites first, so they depend
 * on a prior convert call having set it.
 */
package pl.galrirex.thermalprinter.htmlconverter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class HtmlConverter {
    /**
     * There is a single static value: the config from the most recent convert call applies to
     * every process method run after it.
     */
    public static PrinterConfig PrinterConfig;

    public static ArrayList<IBlock> convertHtmlToPrintBlocks(File htmlFile, PrinterConfig printerConfig) {
        ArrayList<IBlock> result;
        try {
            PrinterConfig = printerConfig;
            // The bytes are decoded with the platform default charset.
            String html = new String(FileUtils.readFileToByteArray(htmlFile));
            // Source line breaks become spaces, so only br tags produce newlines. Each CR and each
            // LF is replaced on its own, because the character class alternative matches first, so
            // a CRLF pair becomes two spaces.
            html = html.replaceAll("[\\r\\n]|\\r\\n", " ");
            // Only these three exact lowercase spellings become a newline. Others, such as <BR> or
            // <br >, stay br elements, which processNode skips because they have no children.
            html = html.replaceAll("<br>", "\n");
            html = html.replaceAll("<br/>", "\n");
            html = html.replaceAll("<br />", "\n");


            Document doc = Jsoup.parse(html);
            result = processDocument(doc);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, such as an unreadable file, gives null rather than an empty list.
            result = null;
        }
        return result;
    }

    /**
     * The same pipeline as the File overload, without the file read and charset decoding.
     */
    public static ArrayList<IBlock> convertHtmlToPrintBlocks(String htmlDoc, PrinterConfig printerConfig) {
        ArrayList<IBlock> result;
        try {
            PrinterConfig = printerConfig;

            String html = htmlDoc;
            html = html.replaceAll("[\\r\\n]|\\r\\n", " ");
            html = html.replaceAll("<br>", "\n");
            html = html.replaceAll("<br/>", "\n");
            html = html.replaceAll("<br />", "\n");

            Document doc = Jsoup.parse(html);
            result = processDocument(doc);
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    public static ArrayList<IBlock> processDocument(Document doc) {
        ArrayList<IBlock> result = new ArrayList<>();
        processNode(doc, result);
        return result;
    }

    public static void processNode(Node node, ArrayList<IBlock> blocks) {
        // Children are handled in document order, so the block order follows the HTML. Table
        // contents are left to processTableNode and never reach this walk.
        for (Node child : node.childNodes()) {
            if (child instanceof TextNode) {
                ReceiptText text = processTextNode(child);
                if (text != null) {
                    blocks.add(text);
                }
            }

            if (child instanceof Element) {
                Element element = (Element) child;

                if (element.tagName().equals("img")) {
                    ReceiptImage image = processImageNode(element);
                    if (image != null) {
                        blocks.add(image);
                    }

                } else if (element.tagName().equals("table")) {
                    ReceiptTable table = processTableNode(element);
                    if (table != null) {
                        blocks.add(table);
                    }
                } else if (element.tagName().equals("hr")) {
                    // An hr becomes a ReceiptText holding the line built by prepareHrLine.
                    ReceiptText text = new ReceiptText(PrinterConfig);
                    text.prepareHrLine();
                    blocks.add(text);

                } else {
                    // Other elements add only what their descendants produce. Their own tag
                    // affects size and alignment only for their direct text children, through
                    // processTextNode.
                    if (element.childNodes().size() > 0) {
                        processNode(element, blocks);
                    }
                }
            }
        }
    }

    public static ReceiptTable processTableNode(Element element) {
        ReceiptTable result = null;

        if (element != null) {
            // 1. Obliczenie liczby wierszy z tabelki
            Elements rows = element.select("tr");
            int rowsCount = rows.size();

            // 2. Obliczenie liczby kolumn, szukajac wiersza posiadajacego najwieksza ich ilosc
            int columnsCount = 0;
            for (Element row : element.select("tr")) {
                Elements cellsFromThisRow = row.select("td");
                if (cellsFromThisRow.size() > columnsCount) {
                    columnsCount = cellsFromThisRow.size();
                }
            }

            result = new ReceiptTable(columnsCount, rowsCount, PrinterConfig);
            // 3. Przetworzenie struktury tabeli
            int x = 0;
            int y = 0;
            for (Element row : element.select("tr")) {
                Elements cellsFromThisRow = row.select("td");
                x = 0;

                for (Element cell : cellsFromThisRow) {
                    ReceiptCell receiptCell = new ReceiptCell();
                    int alignment = getAligmentFromElement(cell);
                    receiptCell.setAlignment(alignment);

                    searchAndAddAllTextNode(cell, receiptCell.listTexts);
                    // Dodanie komorki do tabeli
                    result.setCell(y, x, receiptCell);
                    x++;
                }
                y++;
            }
        }

        return result;
    }

    /**
     * Collects text depth-first in document order. Non-text elements inside a cell, such as img or
     * hr, add nothing themselves, only their text descendants.
     */
    public static void searchAndAddAllTextNode(Node cell, List<ReceiptText> textBlocks) {
        if (cell instanceof TextNode) {
            ReceiptText textBlock = processTextNode(cell);
            if (textBlock != null) {
                textBlocks.add(textBlock);
            }
        } else {
            for (Node child : cell.childNodes()) {
                searchAndAddAllTextNode(child, textBlocks);
            }
        }
    }

    public static ReceiptImage processImageNode(Element element) {
        ReceiptImage result = null;
        if (element != null) {
            // Jsoup's attr returns an empty string for a missing attribute, so an img without src
            // gives null and is dropped.
            String imgSrc = element.attr("src");
            if (imgSrc != null && !imgSrc.isEmpty()) {
                result = new ReceiptImage(PrinterConfig);
                result.setSrc(imgSrc);
                String alt = element.attr("alt");
                // alt is set only when the attribute exists: alt="" gives an empty alt, while no
                // alt attribute leaves it null.
                if (element.hasAttr("alt")) {
                    result.setAlt(alt);
                }
            }
        }
        return result;
    }

    public static ReceiptText processTextNode(Node node) {
        ReceiptText newBlock = null;

        // The caller must pass a TextNode, since this cast throws for anything else.
        TextNode textNode = (TextNode) node;
        // Whitespace-only text is skipped. Size and alignment come from the immediate parent only:
        // in <h1><b>Total</b></h1> the parent is b, so the text prints at the default size.
        if (!textNode.isBlank() &&
                textNode.hasParent() && textNode.parent() instanceof Element) {
            Element parentNode = (Element) textNode.parent();

            newBlock = new ReceiptText(PrinterConfig);
            newBlock.setText(textNode.getWholeText());

            switch (parentNode.tagName().toLowerCase()) {
                case "h1":
                case "h2":
                    newBlock.setSize(FontSizes.FONT_SIZE_BIG);
                    break;
                case "h5":
                case "h6":
                    newBlock.setSize(FontSizes.FONT_SIZE_SMALL);
                    break;
                case "h3":
                case "h4":
                case "b":
                case "p":
                case "i":
                case "font":
                case "u":
                default:
                    newBlock.setSize(FontSizes.FONT_SIZE_DEFAULT);
                    break;

            }
            int align = getAligmentFromElement(parentNode);
            newBlock.setAlignment(align);
        }
        return newBlock;
    }


    // 1 = left, 2 = center, 3 = right; the "align" attribute overrides the style
    public static int getAligmentFromElement(Element element) {
        // Returns 1 when neither attribute matches. Spaces are stripped before matching, so
        // "text-align: center" matches. When both center and right appear, right wins because its
        // check runs later.
        int result = 1;
        String align = element.attr("style");
        if (align != null && !align.isEmpty()) {
            align = align.toLowerCase();
            align = align.replaceAll(" ", "");
            if (align.contains("text-align:center")) {
                result = 2;
            }
            if (align.contains("text-align:right")) {
                result = 3;
            }
        }

        align = element.attr("align");
        if (align != null && !align.isEmpty()) {
            align = align.toLowerCase();
            align = align.replaceAll(" ", "");
            if (align.contains("center")) {
                result = 2;
            }
            if (align.contains("right")) {
                result = 3;
            }
        }
        return result;
    }
}
