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

	/** None: the import's file discovery records missing files only. */
	public File[] getEmptyFiles()
	{
		return new File[0];
	}

	/** None: the import's file discovery records missing files only. */
	public File[] getLockedFiles()
	{
		return new File[0];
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
