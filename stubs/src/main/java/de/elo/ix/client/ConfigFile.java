// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * A file of the server's configuration file area.
 */
public class ConfigFile {

	private String name;

	private String dir;

	private boolean isDirectory;

	private long size;

	private String lastModifiedISO;

	private FileData fileData;

	public ConfigFile() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public boolean isIsDirectory() {
		return isDirectory;
	}

	public void setIsDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getLastModifiedISO() {
		return lastModifiedISO;
	}

	public void setLastModifiedISO(String lastModifiedISO) {
		this.lastModifiedISO = lastModifiedISO;
	}

	public FileData getFileData() {
		return fileData;
	}

	public void setFileData(FileData fileData) {
		this.fileData = fileData;
	}
}
