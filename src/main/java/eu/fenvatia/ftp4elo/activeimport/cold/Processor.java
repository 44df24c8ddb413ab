/*
 * Reads each input file (with a PDF fulltext filter) and picks a document type from the pattern
 * file by running each type's trigger on page 0. It then evaluates that type's fields on every
 * page, writing the results as meta keys and tables into an XMLMetaDocument. Each processed file,
 * or each split piece, becomes a DocEntry in documentList, which processFile clears first and
 * fills through processFileInternal. With clipping on, consecutive entries that compare equal are
 * merged. Each entry is then written to the output directory (through Ghostscript or a copy), with
 * optional .txt and .xml side files, or moved to the error directory. profile and patternFile must
 * be set before processing.
 */
package eu.fenvatia.ftp4elo.activeimport.cold;

import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;

import eu.fenvatia.elo.easyapi.postscript.GhostscriptSettings;
import eu.fenvatia.elo.easyapi.postscript.GhostscriptWrapper;
import eu.fenvatia.elo.easyapi.postscript.PDFToolkitHelper;
import eu.fenvatia.ftp4elo.activeimport.filters.FulltextFilter;
import eu.fenvatia.ftp4elo.activeimport.filters.FulltextInfo;
import eu.fenvatia.ftp4elo.activeimport.filters.FulltextPage;
import eu.fenvatia.ftp4elo.activeimport.filters.XPDFFulltextFilter;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaDocument;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaTable;
import eu.fenvatia.ftp4elo.activeimport.xml.XMLMetaTableRow;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Processor {

	// Log and sl4j stuff
	protected Logger logger =  LoggerFactory.getLogger(Processor.class);

	/**
	 * Mutable text holder passed between items, so a regex item that truncates the text changes
	 * what the next item in the same rectangle sees.
	 */
	private class MatchText
	{
		public String CurrentValue = null;
	}
	/**
	 * Result for one processed file. Files.get(0) is the source, and merging appends further
	 * files. Exception is set instead of MetaDoc when processing failed.
	 */
	private class DocEntry {
		public DocType DocType;
		public Exception Exception = null;
		public XMLMetaDocument MetaDoc;
		public ArrayList<FulltextPage> FulltextPages = new ArrayList<FulltextPage>();
		public ArrayList<File> Files = new ArrayList<File>();
		public ArrayList<String> PrimaryKey = new ArrayList<String>();
		
		/**
		 * Only zero versus nonzero matters to the caller, where 0 means the entry continues the
		 * same document. If this entry has a type name and the other has none, the names count as
		 * equal, and the system is handled the same way. Then an empty key on the other entry
		 * matches, a key of different length does not, and otherwise the keys are compared element
		 * by element with Objects.equals.
		 */
		public int compareTo(DocEntry entry)
		{
			String docTypeName1 = DocType != null ? DocType.getName() : "NoDocType";
			String docTypeName2 = entry.DocType != null ? entry.DocType.getName() : "NoDocType";
			String docSystem1 = DocType != null ? DocType.getSystem() : "NoSystem";
			String docSystem2 = entry.DocType != null ? entry.DocType.getSystem() : "NoSystem";
			int ret = 0;
			
			if (docTypeName1.equals("NoDocType") == false && docTypeName2.equals("NoDocType") == true)
				ret = 0;
			else
				ret = docTypeName1.compareToIgnoreCase(docTypeName2);
			if (ret == 0)
			{
				if (docSystem1.equals("NoSystem") == false && docSystem2.equals("NoSystem") == true)
					ret = 0;
				else
					ret = docSystem1.compareToIgnoreCase(docSystem2);
				if (ret == 0)
				{
					if (entry.PrimaryKey.size() == 0)
						ret = 0;
					else if (entry.PrimaryKey.size() != PrimaryKey.size())
						ret = 1;
					else
					{
						int i = 0;
						while (i < entry.PrimaryKey.size() && ret == 0)
						{
							// Any mismatch gives 1 and ends the loop. Example: keys [A, 7] and [A,
							// 8] give 0 at index 0 and 1 at index 1.
							ret = Objects.equals(entry.PrimaryKey.get(i), PrimaryKey.get(i)) ? 0 : 1;
							i++;
						}
					}
				}
			}
			return ret;
		}
	}
	
	protected Profile profile = null;
	protected PatternFile patternFile = null;	
	/**
	 * Holds only the entries of the current processFile call, because processFile clears it at the
	 * start.
	 */
	protected ArrayList<DocEntry> documentList = new ArrayList<DocEntry>();
			
    public Processor()
    {

    }
    public Processor(Profile profile, PatternFile patternFile)
    {
    	this.profile = profile;
    	this.patternFile = patternFile;
    }
	public PatternFile getPatternFile() {
		return patternFile;
	}

	public void setPatternFile(PatternFile patternFile) {
		this.patternFile = patternFile;
	}
	public Profile getProfile() {
		return profile;
	}
	public void setProfile(Profile profile) {
		this.profile = profile;
	}
	public void process()
    {
    	process (profile, patternFile);
    }
    
    /**
     * A failure on one file is logged and the loop goes on to the next file; the temp directory is
     * cleared once every file has been handled.
     */
    public void process(Profile profile, PatternFile patternFile)
    {
    	File outputDir = new File (profile.getOutputDir());
    	this.profile = profile;
    	this.patternFile = patternFile;
		
    	// mkdir creates only the last path level; a missing parent makes it fail without an error.
    	if (outputDir.isDirectory() == false)
    		outputDir.mkdir();
    	
    	if (profile.getZipFileFilter() != null && profile.getZipFileFilter().isEmpty() == false)
    		unzipFiles(profile);
    	
    	ArrayList<String> listDirs = new ArrayList<String>();
    	listDirs.add(profile.getInputDir());
    	
    	if (patternFile != null)
    		this.patternFile = patternFile;
    	
    	for (int index = 0; index < listDirs.size(); index++) {
    		File inputDir = new File(listDirs.get(index));
    		if (inputDir.isDirectory()) {
    			for (File f : inputDir.listFiles()) {
    				try {
						processFile(f);
					} catch (Exception e) {
						logger.error("Error on file " + f.getName() + ": ", e);
					}
    			}
    		}
    		else if (logger.isErrorEnabled())
    			logger.error("Input directory not found: " + inputDir.getPath());
    	}
    	
    	cleanupTempDir();
    }
    
	/**
	 * Deletes only plain files directly inside the temp directory, such as split or merged pieces.
	 * Subdirectories are kept, and the method does nothing when no temp directory is set.
	 */
	public void cleanupTempDir() {
		if (profile.getTempDir() != null && profile.getTempDir().length() > 0) {
			if (logger.isInfoEnabled())
				logger.info("Cleaning up temp directory: " + profile.getTempDir());
			File tempDir = new File(profile.getTempDir());
			if (tempDir.isDirectory()) {
				for (File file : tempDir.listFiles()) {
					if (file.isFile())
						file.delete();
				}
			}
		}
	}

    /**
     * Matches the exact runtime class, so subclasses are not collected. Field items come first and
     * the trigger items last. fetchFulltextInfo maps text back by position in this array, so the
     * order must stay fixed between the two calls.
     */
    private RecognitionItem[] collectItems (DocType docType, Class clazz)
    {
    	ArrayList<RecognitionItem> list = new ArrayList<RecognitionItem>();
    	
    	collectItemsInternal (docType.getFields(), list, clazz);
    	if (docType.getTriggerField() != null) {
    		if (docType.getTriggerField().getClass().equals(clazz))
    			list.add(docType.getTriggerField());
    		if (docType.getTriggerField() instanceof RecognitionContainer) {
        		collectItemsInternal (((RecognitionContainer)docType.getTriggerField()).getItems(), list, clazz);
    		}
    	}
    	
    	return list.toArray(new RecognitionItem[0]);
    }
    
	/**
	 * Copies in 32 KB blocks and closes both streams in finally; FileOutputStream truncates an
	 * existing target.
	 */
	public static void copyFile(File in, File out) throws Exception 
	{
		FileInputStream fis = new FileInputStream(in);
		FileOutputStream fos = new FileOutputStream(out);
		try {
			byte[] buf = new byte[32768];
			int i = 0;
			while ((i = fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}
		} 
		catch (Exception e) 
		{
			throw e;
		}
		finally {
			if (fis != null) 
				fis.close();
			if (fos != null) 
				fos.close();
		}
	}

	/**
	 * Walks depth first, adding a container before the items inside it.
	 */
	private void collectItemsInternal (RecognitionItemCollection collInput, ArrayList<RecognitionItem> list, Class clazz)
    {
    	for (RecognitionItem item : collInput)
    	{
    		if (item.getClass().equals(clazz))
    			list.add(item);
    		if (item instanceof RecognitionContainer) {
    			collectItemsInternal (((RecognitionContainer)item).getItems(), list, clazz);
    		}
    	}
    }
    
    /**
     * A rectangle gets a fresh MatchText because it loads its own fulltext. Other items read the
     * caller's text, and an unknown item type returns false.
     */
    private boolean evalItem (RecognitionItem item, XMLMetaDocument doc, MatchText matchText) {
    	boolean ret = false;
		if (item instanceof AddressInformationItem) {
			ret = evalAddressItem((AddressInformationItem)item, doc, matchText);
		}
		else if (item instanceof RecognitionRectangle) {
			ret = evalRectangleItem((RecognitionRectangle)item, doc, new MatchText());
		}
		else if (item instanceof RegexItem) {
			ret = evalRegexItem((RegexItem)item, doc, matchText);
		}
		
		return ret;
    }
    
    /**
     * Parses the current text and stores every parameterless get method of AddressInformation as
     * "<itemName>.<Property>". For example, getCity on item "Sender" gives the key "Sender.City".
     * A getter that throws or returns a non-String stores an empty string. The method always
     * returns true.
     */
    private boolean evalAddressItem (AddressInformationItem addrItem, XMLMetaDocument doc, MatchText matchText) {
    	AddressInformation ainfo = new AddressInformation(matchText.CurrentValue);
		for (Method mtd : ainfo.getClass().getDeclaredMethods()) {
			String propName = mtd.getName();
			if (propName.startsWith("get") && mtd.getParameterCount() == 0) {
				propName = propName.substring(3);

				String keyName = addrItem.getName() + "." + propName;
				String keyValue = "";

				try {
					keyValue = (String)mtd.invoke(ainfo);
				}
				catch (Exception ex) {
					ex.hashCode();
				}

				doc.setMetaKey(keyName, keyValue);
			}
		}
		
		return true;
    }
    
    private boolean evalRegexItem (RegexItem regexItem, XMLMetaDocument doc, MatchText matchText) {
    	// A non-conditional item reports success even without a match, so it never stops its
    	// rectangle. A conditional item succeeds only if at least one match is found.
    	boolean ret = regexItem.isConditionalItem() == false;
		
		NamedPattern pattern = regexItem.getRegexObject();
		String matchFullText = matchText.CurrentValue;
		String chars = "";
		// Each decoded filter character is removed from the text before matching; the original
		// text in matchText is left unchanged.
		if (regexItem.getFilterChars() != null && regexItem.getFilterChars().length() > 0)
		{
			chars =  EscapeCharDecoder.decode(regexItem.getFilterChars());
			for (int i = 0; i < chars.length(); i++)
			{
				char c = chars.charAt(i);
				matchFullText = matchFullText.replace(String.valueOf(c), "");
			}
		}
		
		NamedMatcher matcher = pattern.matcher(matchFullText);
		
		int lastIndex = -1;
		while (matcher.find()) {
			List<String> groupNames = pattern.groupNames();
			for (String groupName : groupNames) {
				// Groups whose names are only digits are skipped.
				if (isNumeric(groupName))
					continue;
				String groupVal = matcher.group(groupName);
				// An optional group that took no part in this match sets nothing.
				if (groupVal == null)
					continue;
				groupVal = groupVal.trim();
				XMLMetaTable table = null;
				// A group whose key already exists, or that has a table, also collects every value
				// as a table row. Example: a first match of Amount "10" sets only the key. A
				// second match of "20" creates table Amount with rows "10" and "20" and sets the
				// key to "20".
				if (doc.hasMetaKey(groupName) || doc.tables().containsKey(groupName))
				{
					if (doc.tables().containsKey(groupName))
						table = doc.tables().get(groupName);
					else
					{
						table = new XMLMetaTable();
						table.setName(groupName);
						table.fieldNames().add("Value");
						doc.tables().put(groupName, table);
						XMLMetaTableRow firstRow = new XMLMetaTableRow();
						firstRow.setValue("Value", doc.getMetaKey(groupName));
						table.rows().add(firstRow);
					}
				}
				
				doc.setMetaKey(groupName, groupVal);

				if (table != null)
				{
					XMLMetaTableRow newRow = new XMLMetaTableRow();
					newRow.setValue("Value", groupVal);
					table.rows().add(newRow);
				}
			}
			// Records the furthest match end for the truncation below.
			if (matcher.end() > lastIndex)
				lastIndex = matcher.end();
			ret = true;
		}
		// With truncation, later items sharing this MatchText see only the text after the furthest
		// match end. Example: a 100-char text whose last match ends at 40 keeps chars 40..99.
		// lastIndex counts the filtered text, so the filtered-out characters before it are skipped too.
		if (regexItem.isTruncateText() && lastIndex != -1)
		{
			int end = 0;
			for (int kept = 0; kept < lastIndex; end++)
				if (chars.indexOf(matchText.CurrentValue.charAt(end)) < 0)
					kept++;
			matchText.CurrentValue = matchText.CurrentValue.substring(end);
		}
		
		return ret;
    }
    
    /**
     * Sets the text to the rectangle's fulltext once, so a child's truncation reaches the later
     * children. Stops at the first failing child. An empty rectangle returns true.
     */
    private boolean evalRectangleItem (RecognitionRectangle rect, XMLMetaDocument doc, MatchText matchText) {
    	boolean ret = true;
    	
		matchText.CurrentValue = rect.getFulltext();
    	for (RecognitionItem item : rect.getItems())
		{
			ret = evalItem(item, doc, matchText);
    		if (ret == false)
    			break;
		}
		
    	return ret;
    }

    /**
     * Each rectangle's old text is cleared first, so a rectangle with no text on this page stays
     * null. Then this page's text inside every area is requested. info.getIndex() refers to a
     * position in rectangles, and all entries must be RecognitionRectangle.
     */
    private void fetchFulltextInfo (FulltextFilter filter, int pageIndex, RecognitionItem[] rectangles) throws Exception
    {
		Rectangle2D[] drawRectangles = new Rectangle2D[rectangles.length];
		for (int i = 0; i < rectangles.length; i++)
		{
			RecognitionRectangle rect = (RecognitionRectangle)rectangles[i];
			rect.setFulltext(null);
			drawRectangles[i] = rect.toRectangleF();
		}
		FulltextPage[] ftPages = filter.getFulltext(pageIndex, pageIndex, drawRectangles);
		FulltextPage ftPage = ftPages[0];
		for (FulltextInfo info : ftPage.getInfos())
			((RecognitionRectangle)rectangles[info.getIndex()]).setFulltext(info.getData().toString());
    }
    
    /**
     * Needs at least one digit, so an empty name is not numeric.
     */
    private boolean isNumeric(String val) {
		return val.matches("[0-9]+");
	}
    
    /**
     * Failures of a piece or a file are stored as DocEntry errors instead of aborting, so that all
     * entries are handled together below.
     */
    public void processFile(File file) throws Exception
    {
    	documentList.clear();
    	
    	if (profile.isUnclipPages())
    	{
			File outputDir = new File(profile.getTempDir());
    		String ext = "";
    		String nameBase = file.getName().toLowerCase();
    		// Example: "Scan.PDF" gives nameBase "scan" and ext ".pdf", so split pieces such as
    		// "scan_1.pdf" are picked up.
    		if (nameBase.contains(".")) {
    			ext = nameBase.substring(nameBase.lastIndexOf("."));
    			nameBase = nameBase.substring(0, nameBase.lastIndexOf("."));
    		}
    		PDFToolkitHelper.unclipFile(file, outputDir);
    		// The pieces are sorted by path name, and clip merging later joins them in that order.
    		for (File splitFile : new TreeSet<File>(List.of(outputDir.listFiles())))
    		{
    			if (splitFile.isDirectory() == false)
    			{
    				String splitFileName = splitFile.getName().toLowerCase();
    				if (splitFileName.startsWith(nameBase + "_") && (ext.length() == 0 || splitFileName.endsWith(ext)))
    				{
    					try {
        					processFileInternal(splitFile, false, null);
    					}
    					catch (Exception ex) {
    						DocEntry de = new DocEntry();
    						de.Files.add(splitFile);
    						de.Exception = ex;
    						documentList.add(de);
    					}
    				}
    			}
    		}
    	}
    	else {
    		try {
    			processFileInternal(file, true, null);
			} 
			catch (Exception ex) {
				DocEntry de = new DocEntry();
				de.Files.add(file);
				de.Exception = ex;
				documentList.add(de);
			}
    	}
    	
		// PDF/A mode needs refreshCommands to rebuild the Ghostscript commands after the setting
		// changes.
		GhostscriptSettings settings = new GhostscriptSettings();
		if (profile.isConvertToPDFA())
		{
			settings.setUsePDFABMode(true);
			settings.refreshCommands();
		}
		if (documentList.size() > 0)
		{
	    	File outputDir = new File (profile.getOutputDir());
	    	// Without clipping this is the same list, not a copy.
	    	ArrayList<DocEntry> clippedArray = documentList;
	    	if (profile.isClipPages())
	    	{
	    		// consecutive entries belonging to the same document are merged into one
	    		clippedArray = new ArrayList<DocEntry>();
	    		DocEntry previousEntry = null;
	    		for (DocEntry entry : documentList)
	    		{
	    			// Only the later entry's first file is kept. Its metadata and fulltext pages
	    			// are dropped, so the output uses the first entry's data.
	    			if (previousEntry != null && previousEntry.compareTo(entry) == 0)
	    				previousEntry.Files.add(entry.Files.get(0));
	    			else
	    			{
	    				clippedArray.add(entry);
	    				previousEntry = entry;
	    			}
	    		}
	    	}
			// Counts entries before merging.
			if (logger.isInfoEnabled())
				logger.info("Found total " + documentList.size() + " documents");
	    	for (int i = 0; i < clippedArray.size(); i++)
	    	{
	    		DocEntry docEntry = clippedArray.get(i);
	    		// The output is named after the entry's first file.
	    		file = docEntry.Files.get(0);
	    		if (docEntry.Exception == null)
	    		{
	    			File docTargetFile = new File (outputDir, file.getName());
	    			int idx = 1;
	    			// Each collision appends "_1" to the current name: a.pdf exists gives a_1.pdf,
	    			// and if that exists too it gives a_1_1.pdf.
	    			while (docTargetFile.isFile()) {
	    				String baseName = FilenameUtils.getBaseName(docTargetFile.getName());
	    				baseName += "_" + Integer.toString(idx);
	    				baseName += "." + FilenameUtils.getExtension(docTargetFile.getName());
	    				docTargetFile = new File (outputDir, baseName);
	    			}
    				// Ghostscript runs for every entry when clipping or PDF/A is on. If it fails,
    				// the first file is moved to the error directory under the target name and no
    				// side files are written. Otherwise the file is copied, unless it already sits
    				// in the output directory.
    				if ((profile.isClipPages() && docEntry.Files.size() > 0) || profile.isConvertToPDFA())
	    			{
    					// merge PDFs and convert to PDFA on the fly
    					if (GhostscriptWrapper.newInstance(settings).clipPages(docEntry.Files.toArray(new File[0]), docTargetFile) == false)
	        			{
	        				if (logger.isErrorEnabled())
	        					logger.error("Error while clipping pages for file " + file.getName());
	        				
	        				File errDir = new File(profile.getErrorDir());
        					File errFile = new File(errDir, docTargetFile.getName());
        					if (errDir.isDirectory() == false)
        						errDir.mkdirs();
    						file.renameTo(errFile);
	    					continue;
	        			}
	    			}
	    			else if (outputDir.equals(file.getParentFile()) == false)
	    			{
	    				copyFile (file, docTargetFile);
	    			}
	
	    			// Writes one line per page with that page's first text block, each followed by
	    			// a line holding a tab as page separator.
	    			if (profile.isFullText())
	    			{
	    				File outputFile = new File (outputDir, docTargetFile.getName() + ".txt");
	    				if (outputFile.isFile())
	    					outputFile.delete();
	    				PrintWriter writer = new PrintWriter (outputFile, "utf-8");
	    				for (FulltextPage page : docEntry.FulltextPages) 
	    				{
	    					if (page.getInfos().size() > 0)
	    						writer.println (page.getInfos().get(0).getData());
	    					writer.println('\t');
	    				}
	    				writer.flush();
	    				writer.close();		
	    			}
		    		if (profile.isWriteMetaFile())
		    		{
    					File outputFile = new File (outputDir, docTargetFile.getName() + ".xml");
    					docEntry.MetaDoc.saveTo(outputFile);
    					// Source files named with the "document$" prefix are deleted only after
    					// their meta XML has been written.
    					if (file.getName().toLowerCase().startsWith("document$")) {
    						file.setWritable(true);
    						file.delete();
    					}
		    		}
	    		}
	    		else
    			{
    				logger.error("Error on file " + file.getName() + ": ", docEntry.Exception);
    				File errDir = new File(profile.getErrorDir());
    				File errFile = new File(errDir, file.getName());
    				if (errDir.isDirectory() == false)
    					errDir.mkdirs();
					file.renameTo(errFile);
    			}
	    	}
		}
    }
    
    /**
     * Fills the caller's document. The entry is added to documentList, but no output files are
     * written.
     */
    public void processFileInline(File file, XMLMetaDocument doc) throws Exception
    {
    	processFileInternal(file, false, doc);
    }
    
    /**
     * On page 0, each doc type is tried in pattern-file order, and the first whose trigger sets
     * the "Trigger" key wins. Its rectangles are reused on later pages. Fields are evaluated again
     * on every page, so later pages overwrite keys and add table rows.
     */
    protected void processFileInternal(File file, boolean doArchive, XMLMetaDocument doc) throws Exception
    {
    	FulltextFilter filter = null;
    	
    	if (doc == null)
    		doc = new XMLMetaDocument();
    	
    	try {
			DocType docType = null;
	    	DataTable table = null;
	    	
	    	filter = new XPDFFulltextFilter(file);
			
			RecognitionItem[] rectangles = null;
			
			doc.setDocFile(new File[] { new File(file.getName()) });
	    	for (int pageIndex = 0; pageIndex < filter.getPageCount(); pageIndex++)
	    	{
				boolean isKeyPage = pageIndex == 0;
	    		if (isKeyPage)
	    		{
					for (DocType searchDocType : patternFile.getDocTypes())
					{
						rectangles = collectItems(searchDocType, RecognitionRectangle.class);
						fetchFulltextInfo(filter, pageIndex, rectangles);
		    			MatchText matchText = new MatchText();
		    			RecognitionItem triggerField = searchDocType.getTriggerField();
		    			if (triggerField == null)
		    			{
		    				// Without a declared trigger, the first regex item named "Trigger", or
		    				// using a named group Trigger, serves as the trigger.
		    				RecognitionItem[] items = collectItems(searchDocType, RegexItem.class);
		    				for (RecognitionItem item : items)
		    					if (item instanceof RegexItem)
		    						if (((RegexItem) item).getName().compareToIgnoreCase("Trigger") == 0 ||
		    							((RegexItem)item).getRegex().contains("?<Trigger>"))
		    						{
		    							triggerField = item;
		    							break;
		    						}
		    			}
		    				
						if (triggerField != null)
						{
							// The trigger must sit directly in a rectangle; its text becomes the
							// starting text.
							RecognitionRectangle rect = (RecognitionRectangle)triggerField.getParentCollection().getParentItem();
							matchText.CurrentValue = rect.getFulltext();
						}
		    			evalItem(triggerField, doc, matchText);
						if (doc.hasMetaKey("Trigger"))
						{
							docType = searchDocType;
							break;
						}
					}
					if (docType != null)
					{
						doc.setMetaKey("DocType.Name", docType.getName());
						doc.setMetaKey("DocType.System", docType.getSystem());
						// Declared tables exist from the start, so the first match of a group with
						// that name already adds a row.
						if (docType.getTables() != null && docType.getTables().length > 0)
						{
							for (String tableName : docType.getTables())
							{
								XMLMetaTable metaTable = new XMLMetaTable();
								metaTable.setName(tableName);
								metaTable.fieldNames().add("Value");
								doc.tables().put(tableName, metaTable);
							}
						}
					}
	    		}
	    		else 
	    			fetchFulltextInfo(filter, pageIndex, rectangles);
	    			
				// With no doc type found on page 0 the file fails, and processFile records it as
				// an error entry.
				if (docType == null)
					throw new NoMatchingDocTypeException();
	    		
				for (RecognitionItem field : docType.getFields())
				{
					MatchText matchText = new MatchText();
					evalItem (field, doc, matchText);
		    	}
	    	}
	    	
	    	File parentDir = file.getParentFile();
	    	File outputDir = parentDir;
	    	if (profile != null)
	    	{
	    		if (profile.isClipPages())
	    		{
	    			if (profile.getTempDir() != null && profile.getTempDir().length() > 0)
	    				outputDir = new File(profile.getTempDir());
	    		}
	    		else if (profile.getOutputDir() != null && profile.getOutputDir().length() > 0)
    				outputDir = new File(profile.getOutputDir());
	    	}

	    	DocEntry docEntry = new DocEntry();
	    	docEntry.Files.add(file);
	    	docEntry.MetaDoc = doc;
	    	docEntry.DocType = docType;
	    	
	    	if (docType != null)
	    	{
		    	// All missing fields are gathered into one message, such as "Missing fields Date,
		    	// Number", before throwing.
		    	if (docType.getRequiredFields() != null && docType.getRequiredFields().length > 0)
		    	{
		    		String missingFields = null;
		    		for (String fieldName : docType.getRequiredFields())
		    		{
		    			String keyVal = doc.getMetaKey(fieldName);
		    			if (keyVal == null || keyVal.length() == 0)
		    			{
		    				if (missingFields == null)
		    					missingFields = fieldName;
		    				else
		    					missingFields += ", " + fieldName;
		    			}
		    		}
		    		if (missingFields != null)
		    			throw new Exception ("Missing fields " + missingFields);
		    	}
		    	if (docType.getPrimaryKey() != null && docType.getPrimaryKey().length > 0)
		    	{
		    		// Key values are kept in declared order; DocEntry.compareTo compares them by
		    		// position.
		    		for (String fieldName : docType.getPrimaryKey())
		    			docEntry.PrimaryKey.add(doc.getMetaKey(fieldName));
		    	}
		    	if (profile != null && profile.isFullText())
				{
	    			// Fetches full-page text one page at a time and keeps only pages that have
	    			// text blocks.
	    			for (int i = 0; i < filter.getPageCount(); i++)
	    			{
						FulltextPage[] pages = filter.getFulltext(i, i);
						for (FulltextPage page : pages)
							if (page.getInfos().size() > 0)
								docEntry.FulltextPages.add(page);
	    			}
				}
		    	
				documentList.add(docEntry);
		    	// Setting filter to null after closing keeps finally from closing it a second
		    	// time; on any exception finally closes it instead.
		    	filter.close();
		    	filter = null;
	    	}
	    	else
	    		throw new Exception ("DocType is null.");
    	}
    	catch (Exception ex) {
    		throw ex;
    	}
    	finally {
        	if (filter != null) 
        		filter.close();
    	}
	}
        
    public void startWatch()
    {    
    }
    
    public void stopWatch()
    {
    }
     
	private void unzipFiles(Profile profile) {
	}
}
