// Helper for make-book-db.sh: java MakeBookPdfs.java OUTDIR TITLE... writes OUTDIR/<n>.pdf
// (n = 1-based argument index): 3 A5 pages, each with the title and "Страница i из 3".
import java.io.File;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.*;

/**
 * Writes one small PDF per title named on the command line, into the directory given as the first
 * argument.
 */
public class MakeBookPdfs {
    public static void main(String[] a) throws Exception {
        // Index 0 is the output directory, so titles start at 1 and each file number equals its
        // title's argument index. Try-with-resources closes each document after it is saved.
        for (int n = 1; n < a.length; n++) try (PDDocument doc = new PDDocument()) {
            // PDType0Font.load ties the font to this document, so the font is loaded again for
            // every document. The embedded TrueType font supplies the Cyrillic glyphs.
            PDFont f = PDType0Font.load(doc, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
            for (int p = 1; p <= 3; p++) {
                PDPage page = new PDPage(PDRectangle.A5);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    line(cs, f, 24, 380, a[n]);
                    line(cs, f, 18, 320, "Страница " + p + " из 3");
                }
            }
            doc.save(new File(a[0], n + ".pdf"));
        }
    }

    static void line(PDPageContentStream cs, PDFont f, float size, float y, String s) throws Exception {
        cs.beginText();
        cs.setFont(f, size);
        // getStringWidth is in thousandths of the font size, so it is divided by 1000 and
        // multiplied by the size. A 5000-unit title at size 24 is 120 pt wide and starts at (419.5
        // − 120) / 2 ≈ 150 pt, centred on the A5 width.
        cs.newLineAtOffset((PDRectangle.A5.getWidth() - f.getStringWidth(s) / 1000 * size) / 2, y);
        cs.showText(s);
        cs.endText();
    }
}
