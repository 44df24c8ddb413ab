package eu.fenvatia.ftp4elo.activeimport.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The files a rule's file patterns named but that were not found.
 */
public class XMLDiscoverFilesInfo {

	public List<String> MissingDocFiles = new ArrayList<String>();
	public List<String> MissingSigFiles = new ArrayList<String>();
	public List<String> MissingAttFiles = new ArrayList<String>();
	public List<String> MissingLinkFiles = new ArrayList<String>();

	private final List<File> emptyFiles = new ArrayList<File>();
	private final List<File> lockedFiles = new ArrayList<File>();

	public File[] getEmptyFiles()
	{
		return emptyFiles.toArray(new File[0]);
	}

	public File[] getLockedFiles()
	{
		return lockedFiles.toArray(new File[0]);
	}

	public boolean areFilesMissing()
	{
		return allMissingFiles().iterator().hasNext();
	}

	public Iterable<String> allMissingFiles()
	{
		List<String> ret = new ArrayList<String>(MissingDocFiles);
		ret.addAll(MissingSigFiles);
		ret.addAll(MissingAttFiles);
		ret.addAll(MissingLinkFiles);
		return ret;
	}
}
