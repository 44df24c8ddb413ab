package eu.fenvatia.ftp4elo.activeimport;

/**
 * A file pattern of an action with flags saying what happens to matching files (e.g.
 * "runsubactions|runaction").
 */
public class ImportFilter {

	private String fileName;
	private String flags;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFlags() {
		return flags;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	/**
	 * @param flag a flag name
	 * @return true when the '|'-separated flags hold this flag (any case)
	 */
	public boolean supportsFlag(String flag) {
		if (flags != null) {
			for (String f : flags.split("\\|")) {
				if (f.trim().equalsIgnoreCase(flag)) {
					return true;
				}
			}
		}
		return false;
	}
}
