package eu.fenvatia.ftp4elo.activeimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Opens a standard document import package (ZIP) and returns all data within this zip-file
 */
public class DocumentZipPackage {
	
	/**
	 * An entry of this zip file
	 */
	public class DocumentZipEntry
	{
		/** entry id */
		public String EntryId = null;
		
		/** local document file */
		public File LocalDocumentFile = null;
		
		/** local metadata file */
		public File LocalMetadataFile = null;
		
		/** zip entry for document */
		public ZipEntry DocumentEntry = null;
		
		/** zip entry for metadata */
		public ZipEntry MetadataEntry = null;
	}
	
	/** internal map with document zip entries */
	private HashMap<String,DocumentZipEntry> documents = new HashMap<String,DocumentZipEntry>();
	
	/** local directory where expanded files are saved */
	private File localDirectory = null;
	
	/** input zip file */
	private ZipFile zipFile = null;
	
	/**
	 * Constructor
	 * 
	 * @param inputFile the input file (zip file)
	 * 
	 * @throws ZipException zip file error
	 * @throws IOException io error
	 */
	public DocumentZipPackage(String inputFile) throws IOException
	{
		this.init(new File(inputFile));
	}
	
	/**
	 * Constructor
	 * 
	 * @param inputFile the input file (zip file)
	 * 
	 * @throws ZipException zip file error
	 * @throws IOException io error
	 */
	public DocumentZipPackage(File inputFile) throws IOException
	{
		this.init(inputFile);
	}
	
	/**
	 * close method
	 * 
	 * @throws IOException io error
	 */
	public void close() throws IOException
	{
		// The expanded files are deleted here. LocalDocumentFile and LocalMetadataFile no longer
		// exist after close.
		if (this.localDirectory != null)
		{
			deleteDir(localDirectory);
			localDirectory = null;
		}
		
		zipFile.close();
	}	
	
	/**
	 * @return the documents
	 */
	public HashMap<String,DocumentZipEntry> getDocuments() {
		return documents;
	}

	/**
	 * Deletes a directory.
	 * 
	 * @param dir directory name
	 * @return true if successful
	 */
	private static boolean deleteDir(File dir) 
	{
	    // Deletes depth-first and stops at the first failure, leaving the remaining files in
	    // place.
	    if (dir.isDirectory()) 
	    {
	        String[] children = dir.list();
	        
	        for (int i = 0; i < children.length; i++) 
	        {
	            boolean success = deleteDir(new File(dir, children[i]));
	            
	            if (!success) 
	                return false;
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
	
	/**
	 * Expands all documents in this zip file.
	 * 
	 * @throws IOException
	 */
	public void expand() throws IOException
	{
		for(Map.Entry<String,DocumentZipEntry> entry : this.documents.entrySet())
		{
			expand(entry.getValue());
		}
	}
	
	/**
	 * Expands one document.
	 * 
	 * @param dze document to expand
	 * @throws IOException
	 */
	public void expand(DocumentZipEntry dze) throws IOException
	{
		// The temp directory is created on the first expand only. createTempFile reserves a unique
		// name. The file is then removed so mkdirs below can reuse that path as a directory.
		if (this.localDirectory == null)
		{
			localDirectory = File.createTempFile("DZE", null);
			
			if (localDirectory.isFile())
				localDirectory.delete();
		}
		
		// Each entry gets its own subdirectory named by EntryId, so equally named files from
		// different entries do not collide.
		File expandDir = new File(localDirectory, dze.EntryId);
		if (!expandDir.getCanonicalPath().startsWith(localDirectory.getCanonicalPath() + File.separator))
			throw new IOException("Entry " + dze.EntryId + " lies outside of " + localDirectory);
		expandDir.mkdirs();
		
		if (dze.DocumentEntry != null)
		{			
			// Only the last segment of the zip entry name is kept for the local file.
			dze.LocalDocumentFile = expand(dze.DocumentEntry, new File(expandDir, new File(dze.DocumentEntry.getName()).getName()));
		}

		if (dze.MetadataEntry != null)
		{
			dze.LocalMetadataFile = expand(dze.MetadataEntry, new File(expandDir, new File(dze.MetadataEntry.getName()).getName()));
		}
	}

	/**
	 * Expands one file.
	 * 
	 * @param ze input zip entry
	 * @param outputFile output file
	 * @return Returns output file
	 * @throws IOException
	 */	
	private File expand(ZipEntry ze, File outputFile) throws IOException
	{
		InputStream is = null;
		OutputStream os = null;
		
		try
		{
			is = this.zipFile.getInputStream(ze);
			os = new FileOutputStream(outputFile);
			
			byte[] buffer = new byte[16384];
			int read = 0;
			
			// Copies until read returns 0 or -1.
			while ((read = is.read(buffer, 0, buffer.length)) > 0)
			{
				os.write(buffer, 0, read);
			}
			
			return outputFile;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception ex2) { ex2.hashCode(); }
			}

			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception ex2) { ex2.hashCode(); }
			}
			
			// The timestamp is set after both streams are closed, so it is not overwritten by the
			// close. getTime returns -1 when the zip has no time.
			if (ze.getTime() >= 0)
				outputFile.setLastModified(ze.getTime());			
		}
	}
	
	/**
	 * Initialize this document zip package.
	 * 
	 * @param file zip file to initialize
	 * @throws IOException
	 */
	private void init(File file) throws IOException
	{
		this.zipFile = new ZipFile(file, ZipFile.OPEN_READ);
		
		Enumeration<? extends ZipEntry> entries = zipFile.entries();		
		
		while (entries.hasMoreElements())
		{
			ZipEntry entry = entries.nextElement();
			
			if (entry.isDirectory())
				continue;
			
			String name = entry.getName();
			String dirName = "";
			
			// Splits at the last '/': "BCD-1/doc.pdf" gives dirName "BCD-1" and name "doc.pdf".
			// Top-level files keep dirName "".
			if (name.contains("/"))
			{
				dirName = name.substring(0, name.lastIndexOf("/"));
				name = name.substring(name.lastIndexOf("/") + 1);
			}
			
			// Only entries whose folder starts with "BCD-" (case-sensitive) are collected. All
			// others are ignored.
			if (dirName.startsWith("BCD-"))
			{
				DocumentZipEntry dze = null;

				// Keys are lower-cased, so "BCD-A" and "BCD-a" share one entry. EntryId keeps the
				// first spelling seen.
				if (documents.containsKey(dirName.toLowerCase()))
				{
					dze = documents.get(dirName.toLowerCase());
				}
				else
				{
					dze = new DocumentZipEntry();
					dze.EntryId = dirName;
					documents.put(dirName.toLowerCase(), dze);
				}
				
				// Metadata.xml is matched in any case. Every other file becomes the document, so
				// with several files the last one enumerated wins.
				if (name.compareToIgnoreCase("Metadata.xml") == 0)
				{
					dze.MetadataEntry = entry;
				}
				else
				{
					dze.DocumentEntry = entry;
				}
			}
		}
	}
	
	/**
	 * Writes a list of document zip entries to an output file
	 * 
	 * @param list
	 * @param outputFile
	 * 
	 * @throws Exception
	 */
	public static void writeTo(List<DocumentZipEntry> list, File outputFile) throws Exception
	{
		ZipOutputStream zos = null;
		// Writes to a ".tmp" sibling first. The output file is replaced only after the archive is
		// complete.
		File tmpFile = new File(outputFile.getAbsolutePath() + ".tmp");
		byte[] buffer = new byte[16384];
				
		try
		{
			zos = new ZipOutputStream(new FileOutputStream(tmpFile));
			
			for(DocumentZipEntry entry : list)
			{
				// Null files are skipped, so an entry with only metadata writes only that file.
				for(File file : new File[] { entry.LocalDocumentFile, entry.LocalMetadataFile })
				{
					if (file == null)
						continue;
					
					// Names follow "EntryId/filename", the layout init reads back.
					ZipEntry ze = new ZipEntry(entry.EntryId + "/" + file.getName());
					ze.setTime(file.lastModified());
					zos.setLevel(2);
					zos.putNextEntry(ze);
										
					FileInputStream fis = null;
		
					try
					{
						fis = new FileInputStream(file);				
						
						int read = 0;
						while ((read = fis.read(buffer, 0, buffer.length)) > 0)
						{
							zos.write(buffer, 0, read);
						}	
					}
					finally
					{
						if (fis != null)
							fis.close();
					}
				}
			}
			
			// An existing output file is removed first, because File.renameTo may not replace an
			// existing target.
			if (outputFile.isFile())
				outputFile.delete();
			
			// Closing writes the zip directory, so it must happen before the rename.
			zos.close();
			zos = null;
			
			tmpFile.renameTo(outputFile);
		}
		catch (Exception ex)
		{
			if (zos != null)
			{
				zos.close();
				zos = null;
			}
			
			// On failure the partial temp file is removed and the exception is rethrown.
			if (tmpFile.isFile())
				tmpFile.delete();
			
			throw ex;
		}
		finally
		{
			if (zos != null)
				zos.close();
		}
	}
}
