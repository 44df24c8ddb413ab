package eu.fenvatia.elo.easyapi.postscript;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.Splitter;

/**
 * Page operations on PDF files (PDFBox).
 */
public class PDFToolkitHelper {

	/**
	 * Splits a PDF file into one file per page in outputDir, named &lt;base&gt;_&lt;page&gt;.&lt;ext&gt;; the page numbers
	 * have the same width (zeros before), so the names sort in page order.
	 */
	public static void unclipFile(File file, File outputDir) throws Exception {
		String base = FilenameUtils.getBaseName(file.getName());
		String ext = FilenameUtils.getExtension(file.getName());
		PDDocument doc = PDDocument.load(file);
		try {
			List<PDDocument> pages = new Splitter().split(doc);
			String number = "%0" + Integer.toString(pages.size()).length() + "d";
			for (int i = 0; i < pages.size(); i++) {
				pages.get(i).save(new File(outputDir, base + "_" + String.format(number, i + 1) + (ext.isEmpty() ? "" : "." + ext)).getPath());
				pages.get(i).close();
			}
		} finally {
			doc.close();
		}
	}
}
