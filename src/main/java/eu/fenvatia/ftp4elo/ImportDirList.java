package eu.fenvatia.ftp4elo;

import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.util.ArrayList;
import java.util.List;

/**
 * The import dirs (jobs) of the configuration.
 */
public class ImportDirList extends ArrayList<ImportDir> {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the enabled import dirs, in configured order
	 */
	public ImportDir[] getEnabledImportDirs() {
		List<ImportDir> ret = new ArrayList<ImportDir>();
		for (ImportDir dir : this) {
			if (dir.isEnabled()) {
				ret.add(dir);
			}
		}
		return ret.toArray(new ImportDir[0]);
	}
}
