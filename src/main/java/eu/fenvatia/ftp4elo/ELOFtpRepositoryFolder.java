/*
 * Lists the children of a repository folder as FTP entries. listFiles pages through a child search
 * on the folder's object id and wraps each hit as a folder or document entry, counting lowercased
 * names in a map. A second pass then appends the sord id to names that held reserved characters or
 * collide case-insensitively. These names are set locally through setName, and nothing is written
 * back to the repository.
 */
package eu.fenvatia.ftp4elo;

import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordZ;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;

public class ELOFtpRepositoryFolder extends ELOFtpSordBase {
	
	public ELOFtpRepositoryFolder(ELOFtpUser eloFtpUser, String absolutePath, Sord eloSord) throws FtpException {
		super(eloFtpUser, absolutePath, eloSord);
	}
	
	public ELOFtpRepositoryFolder(ELOFtpUser eloFtpUser, String absolutePath, String eloObjectId) throws FtpException {
		super(eloFtpUser, absolutePath, eloObjectId);
	}
	
	/**
	 * Drops a doubled trailing extension: "run.js.js" has extension ".js" and base "run.js", which
	 * ends with ".js", so "run.js" is returned; "run.js" stays as it is, because "run" does not
	 * end with ".js".
	 */
	private String removeRedundantExtension(String fileName) {
		String ret = fileName;
		if (fileName.indexOf(".") != -1) {
			String extension = fileName.substring(fileName.lastIndexOf("."));
			String baseName = fileName.substring(0, fileName.length() - extension.length());
			if (baseName.endsWith(extension)) {
				ret = baseName;
			}
		}
		return ret;		
	}
	
	public List<FtpFile> listFiles() {
		ArrayList<FtpFile> ret = new ArrayList<FtpFile>();
		ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();
		HashMap<String, Integer> mapNames = new HashMap<String, Integer>();
		IXConnection ixClient = wrapper.getIx();
		try {
			// FindInfo holen
			FindInfo finfo = new FindInfo();
			FindChildren fc = new FindChildren();
			SordZ sordz = new SordZ();
			// The OR of member bits limits each returned sord to its name, id, date, type and
			// document version members.
			long bset = wrapper.getCons().getSORD().getMbName() | wrapper.getCons().getSORD().getMbId() 
					  | wrapper.getCons().getSORD().getMbXDate() | wrapper.getCons().getSORD().getMbType() 
					  | wrapper.getCons().getSORD().getMbDocVersionMembers();
			sordz.setBset(bset);
			fc.setParentId(m_eloObjectId);
			fc.setMainParent(false);
			finfo.setFindChildren(fc);
			
			// Suche durchführen
			int searchStep = 200;
			// The first page holds at most searchStep sords; later pages use the count fetched so
			// far as offset, so 450 children arrive as 200, 200 and 50 at offsets 0, 200 and 400.
			FindResult result = ixClient.ix().findFirstSords(finfo, searchStep, sordz);
			Sord sords[] = result.getSords();
			String parentId = (m_eloSord != null) ? super.m_eloSord.getGuid() : "";
			
			// jeweils 200 Sords holen bis alle geholt wurden
			int searchOffset = 0;
			while (true) {
				if ((sords != null) && (sords.length > 0)) {
		            for (Sord sord: sords) {
	        			ELOFtpSordBase sordBase = null;
	        			// Replaces each slash in the sord name with a fixed character sequence so
	        			// the name stays one path segment.
	        			String shortName = sord.getName().replaceAll("\\/", "\u00ef\u00bf\u00bd");
	            		String absPath = m_absolutePath+"/" + shortName;
	            		// Same type threshold as ELOFtpSordBase: below 254 becomes a folder,
	            		// anything else a document.
	            		if (sord.getType() < 254) {
	            			sordBase = new ELOFtpRepositoryFolder(m_eloFtpUser, absPath, sord);
	            		}
	            		else {
	            			sordBase = new ELOFtpRepositoryDocument(m_eloFtpUser, absPath, sord);
	            			// Only documents directly inside the folder whose GUID matches
	            			// SPECIAL_FOLDER_ELOSCRIPTS get a doubled extension trimmed.
	            			if (parentId.compareToIgnoreCase(ELOFtpGlobals.SPECIAL_FOLDER_ELOSCRIPTS) == 0) {
	            				String fileName = removeRedundantExtension(sordBase.getName());
	            				sordBase.setName(fileName);
	            			}
	            		}
	            		// Counting case-insensitively makes "Report.pdf" and "report.PDF" one
	            		// name; a count above one triggers renaming below.
	            		String key = sordBase.getName().toLowerCase();
	        			if (mapNames.containsKey(key)) {
	        				mapNames.put(key, mapNames.get(key).intValue() + 1);
	        			}
	        			else {
	        				mapNames.put(key, 1);
	        			}
	        			ret.add(sordBase);
		        	}
				}
	        	searchOffset += (sords != null) ? sords.length : 0;
	        	if (result.isMoreResults()) {
	        		result = ixClient.ix().findNextSords(result.getSearchId(), searchOffset, searchStep, sordz);
	        		sords = result.getSords();
	        	}
	        	else {
	        		ixClient.ix().findClose(result.getSearchId());
	        		break;
	        	}
	        }	
		}
		catch(RemoteException ex) {
			// The entries gathered before the failure still go through the renaming pass and are
			// returned.
			ex.printStackTrace(System.out);
		}
		catch(FtpException ftex) {
			
		}
		
		// Sonderzeichen in Dateinamen ersetzen
		final char findArray[]    = {'/', '[', ']', '$', '?' };
		// Paired by index with findArray, so a '$' in a final name can only be the separator added
		// below.
		final char replaceArray[] = {'-', '(', ')', '_', '_' };
		
		for (FtpFile ftpFile : ret) {
			String name = ftpFile.getName();
			String newName = name;
			for (int i = 0; i < findArray.length; i++) {
				newName = newName.replace(findArray[i], replaceArray[i]);
			}
			Integer nameCount = mapNames.get(name.toLowerCase()); 
			// Every duplicate is renamed, including the first, so no two entries keep the same
			// name.
			if ((name.compareTo(newName) != 0) || (nameCount > 1)) {
				String ext = "";
				if (newName.indexOf(".") != -1) {
					// The index taken from name also fits newName, because each replacement swaps
					// one char for one and keeps the length.
					ext = newName.substring(name.lastIndexOf("."));
					newName = newName.substring(0, name.length() - ext.length());
				}
				// Example: two entries "plan.pdf" with ids 17 and 23 become "plan$17.pdf" and
				// "plan$23.pdf"; "a[1]" with id 5 becomes "a(1)$5".
				newName += "$" + ((ELOFtpSordBase)ftpFile).getSordId();
				newName += ext;
				((ELOFtpSordBase)ftpFile).setName(newName); 
			}
		}
		return ret;
	}
}
