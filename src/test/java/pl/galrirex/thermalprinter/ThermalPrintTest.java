package pl.galrirex.thermalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

import pl.galrirex.thermalprinter.htmlconverter.HtmlConverter;
import pl.galrirex.thermalprinter.htmlconverter.IBlock;
import pl.galrirex.thermalprinter.htmlconverter.PrinterConfig;
import pl.galrirex.thermalprinter.htmlconverter.ReceiptImage;
import pl.galrirex.thermalprinter.htmlconverter.ReceiptTable;
import pl.galrirex.thermalprinter.htmlconverter.ReceiptText;
import pl.galrirex.tuit.TuitTestRunner;

@RunWith(TuitTestRunner.class)
public class HtmlConverterTest {

    @Test
    public void receiptBecomesTextTableAndImageBlocksOfThePaperWidth() {
        String html = "<h1 align=\"center\">PARAGON</h1><table><tr><td>Chleb</td>"
                + "<td align=\"right\">3,50</td></tr></table><hr/><img src=\"logo.png\"/>";
        ArrayList<IBlock> blocks = HtmlConverter.convertHtmlToPrintBlocks(html, new PrinterConfig());

        assertEquals(4, blocks.size());
        assertTrue(blocks.get(0) instanceof ReceiptText);
        assertEquals("    PARAGON     \n", blocks.get(0).getPrint());
        assertTrue(blocks.get(1) instanceof ReceiptTable);
        String row = blocks.get(1).getPrint().split("\n")[0];
        assertEquals(32, row.length());
        assertTrue(row.startsWith("Chleb") && row.endsWith("3,50"));
        assertEquals("--------------------------------\n", blocks.get(2).getPrint());
        assertTrue(blocks.get(3) instanceof ReceiptImage);
    }
}
