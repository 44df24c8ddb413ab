/*
 * Extracts a PDF's text by running the external pdftotext program and reading the text file it
 * writes. The constructor converts the whole file once and keeps one string per page. The
 * rectangle query runs pdftotext again for each page and rectangle.
 */
package eu.fenvatia.ftp4elo.activeimport.filters;

import eu.fenvatia.ftp4elo.activeimport.ExecHelper;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Text of a PDF file by pdftotext (xpdf or poppler-utils); a rectangle's text by its -x -y -W -H options
 * (points at the default 72 dpi, from the top left corner).
 */
public class XPDFFulltextFilter implements FulltextFilter {
	private final File file;
	private final String[] pages;

	public XPDFFulltextFilter(File file) throws Exception {
		this.file = file;
		// Only the text up to the last form feed is kept, and the split keeps empty parts, so
		// "A\fB\f" gives ["A","B",""]; text with no form feed gives [""].
		String text = pdftotext("");
		// pdftotext ends every page with a form feed
		this.pages = text.isEmpty() ? new String[0] : text.substring(0, text.lastIndexOf('\f') + 1).split("\f", -1);
	}

	private String pdftotext(String options) throws Exception {
		File out = File.createTempFile("pdftotext", ".txt");
		try {
			StringWriter output = new StringWriter();
			int exit = ExecHelper.execCommand("pdftotext -enc UTF-8 " + options + " \"" + file.getAbsolutePath() + "\" \""
					+ out.getAbsolutePath() + "\"", output, null, -1, null).getExitCode();
			// A non-zero exit code fails the call with the captured output, and the finally block
			// still deletes the temporary file.
			if (exit != 0)
				throw new IOException("pdftotext failed on " + file + " (" + exit + "): " + output);
			return Files.readString(out.toPath(), StandardCharsets.UTF_8);
		} finally {
			out.delete();
		}
	}

	@Override
	public int getPageCount() {
		// The split always leaves one trailing empty entry, so ["A","B",""] counts 2 pages; no
		// text at all counts 0.
		return Math.max(pages.length - 1, 0);
	}

	@Override
	public FulltextPage[] getFulltext(int fromPage, int toPage) {
		// Both bounds are inclusive and count from 0, so pages 2..4 give three entries.
		FulltextPage[] ret = new FulltextPage[toPage - fromPage + 1];
		for (int p = fromPage; p <= toPage; p++) {
			ret[p - fromPage] = new FulltextPage();
			ret[p - fromPage].getInfos().add(new FulltextInfo(0, pages[p]));
		}
		return ret;
	}

	@Override
	public FulltextPage[] getFulltext(int fromPage, int toPage, Rectangle2D[] rectangles) throws Exception {
		FulltextPage[] ret = new FulltextPage[toPage - fromPage + 1];
		for (int p = fromPage; p <= toPage; p++) {
			ret[p - fromPage] = new FulltextPage();
			for (int i = 0; i < rectangles.length; i++) {
				Rectangle2D r = rectangles[i];
				// pdftotext counts pages from 1, hence p + 1; 3 pages with 2 rectangles run the
				// program 6 times.
				String text = pdftotext(String.format("-f %d -l %d -x %d -y %d -W %d -H %d", p + 1, p + 1, Math.round(r.getX()),
						Math.round(r.getY()), Math.round(r.getWidth()), Math.round(r.getHeight())));
				ret[p - fromPage].getInfos().add(new FulltextInfo(i, text.replace("\f", "")));
			}
		}
		return ret;
	}

	/**
	 * Nothing stays open between calls, so there is nothing to release.
	 */
	@Override
	public void close() {
	}
}
