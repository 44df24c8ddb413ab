package eu.fenvatia.elo.easyapi.postscript;

import java.util.ArrayList;
import java.util.List;

/**
 * Ghostscript options for writing PDF files; the PDF/A-B mode writes PDF/A-2b.
 */
public class GhostscriptSettings {
	private boolean usePDFABMode = false;
	private final List<String> commands = new ArrayList<String>();

	public GhostscriptSettings() {
		refreshCommands();
	}

	public void setUsePDFABMode(boolean usePDFABMode) {
		this.usePDFABMode = usePDFABMode;
	}

	/** Builds the options from the settings. */
	public void refreshCommands() {
		commands.clear();
		commands.addAll(List.of("-dBATCH", "-dNOPAUSE", "-dQUIET", "-dSAFER", "-sDEVICE=pdfwrite"));
		if (usePDFABMode)
			commands.addAll(List.of("-dPDFA=2", "-dPDFACompatibilityPolicy=1", "-sColorConversionStrategy=RGB"));
	}

	public List<String> getCommands() {
		return commands;
	}
}
