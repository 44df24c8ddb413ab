package eu.fenvatia.monitoring.impl.filesystem;

import eu.fenvatia.elo.easyapi.utils.StringUtils;
import eu.fenvatia.ftp4elo.activeimport.FileUtils;
import eu.fenvatia.monitoring.schema.Trigger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fires when its folder holds files with one of its extensions (separated by ',', ';' or blanks) that are older
 * than the minimum age.
 */
public class FileSystemTrigger extends Trigger {

	private File filePath;
	private String extensions;
	private int minFileAge;

	public void setFilePath(File filePath) {
		this.filePath = filePath;
	}

	public void setExtensions(String extensions) {
		this.extensions = extensions;
	}

	/**
	 * @param minFileAge seconds since the last change before a file counts
	 */
	public void setMinFileAge(int minFileAge) {
		this.minFileAge = minFileAge;
	}

	@Override
	public String check() throws Exception {
		if (StringUtils.isEmpty(extensions)) {
			return null;
		}
		long latest = System.currentTimeMillis() - minFileAge * 1000L;
		List<String> names = new ArrayList<String>();
		for (String extension : extensions.trim().split("[,;\\s]+")) {
			for (File file : FileUtils.findFiles(filePath.toPath(), extension)) {
				if (file.lastModified() <= latest) {
					names.add(file.getName());
				}
			}
		}
		return names.isEmpty() ? null : names.size() + " file(s) in " + filePath + ": " + String.join(", ", names);
	}
}
