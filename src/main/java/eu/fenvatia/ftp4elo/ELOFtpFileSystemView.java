/*
 * Maps FTP paths onto several virtual trees and turns each path into the matching FtpFile object
 * for one user. createELOFtpFile is the single dispatcher. It makes the path absolute against the
 * working directory and collapses ".." segments with resolvePath. It then picks a file class by
 * the first segment: /postbox, /chaos, /archive, /import, /administration or the root. Archive
 * paths are turned into repository ids through resolveELOGuid and the user's IX connection, and
 * import paths are mapped to configured local directories. The working directory object and its
 * path are shared state; only changeWorkingDirectory sets them, and relative lookups and getFile
 * read them.
 */
package eu.fenvatia.ftp4elo;

import de.elo.ix.client.DocVersion;
import de.elo.ix.client.Document;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.EditInfoZ;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockZ;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordZ;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;

import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;

/**
 * {@link ELOFtpFileSystemView} is a {@link FileSystemView} implementation
 * maintaining a user-specified virtual file system, which can be a in number of different modes,
 * depending on the path requested by the user. 
 * 
 */
public class ELOFtpFileSystemView implements FileSystemView {
	
	/**
	 * Holds the cast of the FTP user given to the constructor. Its IX wrapper supplies the
	 * connection, constants and configuration used by every repository lookup here.
	 */
	private ELOFtpUser m_eloFtpUser = null;

	/**
	 * Holds the last directory accepted by changeWorkingDirectory. It stays null if the home
	 * directory could not be entered, and getFile hands it back for "./".
	 */
	private FtpFile m_workingDir = null;
	
	/**
	 * Holds the absolute virtual path of the working directory, used as the prefix for relative
	 * names. It is empty until a change succeeds.
	 */
	private String m_workingDirPath = "";

	/**
	 * constructor with a given FTPUser object
	 * @param user - the FTP User
	 * @throws FtpException
	 */
	public ELOFtpFileSystemView(User user) throws FtpException {		
		// The cast needs the server's user manager to hand out ELOFtpUser objects.
		m_eloFtpUser = (ELOFtpUser) user;
		// Starts in the home directory. If that path gives no existing directory, the working
		// directory stays unset.
		changeWorkingDirectory(user.getHomeDirectory());
	}

	/**
	 * Nothing is held open, so there is nothing to release.
	 */
	public void dispose() {
		
	}

	/**
	 * Resolves ".." segments in a virtual path
	 * @param vpath
	 * @return String with absolute Path
	 */
    private String resolvePath(String vpath) {
        // Each ".." blanks itself and the nearest part before it that is not yet blank, then empty
        // parts are dropped. Example: "/a/b/../c" splits to "", "a", "b", "..", "c" and becomes "/a/c".
        String ret = "/";
        String[] parts = vpath.split("\\/");
        
        for (int i=0;i<parts.length;i++) {
            // A ".." with no non-blank part before it, as in "/../a", blanks only itself, so the
            // result never climbs above the root.
            if (parts[i].compareTo("..")==0) {
                for (int j=i-1;j>=0;j--) {
                    if (parts[j].compareTo("")!=0) {
                        parts[j]="";
                        break;
                    }
                }
                parts[i]="";                            
            }
        }
        
        for (int i=0;i<parts.length;i++) {
            if (parts[i].compareTo("")!=0) {
                ret=ret+parts[i];
                
                // A separator follows each kept part except the one at the last index. A trailing
                // slash left when later parts were blanked is cut off below.
                if (i!=parts.length-1) {
                    ret=ret+"/";
                }
            }                
        }
        
        // The length check keeps the bare root "/" intact.
        if (ret.endsWith("/") && ret.length()>1) {
            ret=ret.substring(0, ret.length()-1);
        }
        
        return ret;
    }

    /**
     * Checks whether a file lies within the given base directory
     * @param baseDir - the base directory
     * @param file - the file to check
     * @return true if the file is the base directory or below it
     */
    private static boolean isWithinDirectory(File baseDir, File file) {
        // Canonical paths resolve ".." and symbolic links, so a name like "sub/../../x" is judged
        // by where it really points.
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator stops a sibling such as /data2 from passing as inside /data
            // by plain prefix.
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(basePrefix);
        } catch (IOException e) {
            // A path that cannot be canonicalised counts as outside.
            return false;
        }
    }

    /**
     * Resolves the ELO GUID of a virtual archive path, either from a "$guid" suffix
     * in the file name or by looking up the repository path
     * @param vpath - the virtual path from a document
     * @return String with resolved ELOGuid
     * @throws RemoteException
     */
    private String resolveELOGuid(String vpath) throws RemoteException {
        String lastName = new File(vpath).getName();
        // Drops the 8 characters of "/archive" and swaps slashes for the separator that is also
        // passed to lookupRepositoryPath, so "/archive/a/b" becomes "¶a¶b".
        String arcPath = vpath.substring(8).replace('/','¶');
        String guid = "";
        IXConnection client = m_eloFtpUser.getIxWrapper().getIx();                  
        ELOIXWrapper wrapper = m_eloFtpUser.getIxWrapper();
        ELOFtpIXConfig config = (ELOFtpIXConfig)wrapper.getConfig();                
        
        String parentGuid="";

        // Without a configured root folder, the lookup starts at the repository root.
        if (config.getRootFolderID()==null ||  config.getRootFolderID().length()==0) {                                    
            parentGuid=ELOFtpGlobals.SPECIAL_FOLDER_ARCROOT;
        } else {
            parentGuid=config.getRootFolderID();                                    
        }
        
        SordZ sordz = new SordZ();            
        EditInfoZ editz = new EditInfoZ();
                                
        // The member bits select name, id, date, type and document version data for the checkout
        // that compares extensions.
        long bset = wrapper.getCons().getSORD().getMbName() |
                wrapper.getCons().getSORD().getMbId() |
                wrapper.getCons().getSORD().getMbXDate() | 
                wrapper.getCons().getSORD().getMbType() |
                wrapper.getCons().getSORD().getMbDocVersionMembers();                                      

        sordz.setBset(bset);                                    
        editz.setSordZ(sordz);                

        // A name without "$" is looked up as a repository path.
        if (lastName.indexOf("$")==-1) {
            guid=m_eloFtpUser.getIxWrapper().lookupRepositoryPath(arcPath, "¶", false, false, parentGuid);
             
            // The exact lookup found nothing and the name has a dot, so it retries without the
            // extension.
            if (guid.compareTo("")==0 && lastName.indexOf(".")!=-1) {
                // until here we tested the exact match, which have failed. Maybe lastName contains a file.ext?                        
                String extension = lastName.substring(lastName.lastIndexOf(".")+1);
                // Cuts the dot and extension. For "report.pdf", lastIndexOf is 6 and 10 - 6 = 4
                // characters go, so "¶a¶report.pdf" becomes "¶a¶report".
                arcPath=arcPath.substring(0, arcPath.length()-(lastName.length()-lastName.lastIndexOf(".")));
                
                guid=m_eloFtpUser.getIxWrapper().lookupRepositoryPath(arcPath, "¶", false, false, parentGuid);

                if (guid.length()>0) {
                    // found it without ext!                            
                    EditInfo einfo = client.ix().checkoutSord(guid, editz, wrapper.getCons().getLOCK().getNO());
                    Sord sordx = einfo.getSord();
                    DocVersion dv = sordx.getDocVersion();
                
                    if (dv!=null) {
                        // Case is ignored, so "PDF" matches "pdf".
                        if (dv.getExt().compareToIgnoreCase(extension)==0) {
                            // match
                        } else {
                            // extension differs, not resolved
                            guid="";
                        }
                    } else {
                        // no document version, not resolved
                        guid="";                                    
                    }
                } 
            }
        } else {
            // A "$" marks an embedded id: the text after the last "$", up to the first dot.
            // "x$abc.pdf" gives "abc", with no repository call.
            guid = lastName.substring(lastName.lastIndexOf("$")+1);
            if (guid.indexOf(".")!=-1) {
                guid = guid.substring(0,guid.indexOf("."));                            
            }
        }
        // An empty string means the path was not resolved.
        return guid;
    }

    /**
     * creates a new ftpfile from the EloFtpFileSystemView of the given type f for file or d for directory 
     * @param file - the absolute or relative path to create ftpfile
     * @param baseType - the type f for files and d for directories
     * @return the newly created ftpfile
     * @throws FtpException
     */
    private FtpFile createELOFtpFile(String file, String baseType) throws FtpException {
        
        FtpFile result = null;
        
        String vpath = file;
        
        
        if (!vpath.startsWith("/")) {
            // Relative names are joined to the working directory, adding a slash only when it
            // lacks one. "b" in "/archive/a" becomes "/archive/a/b".
            vpath = m_workingDirPath + (m_workingDirPath.endsWith("/")?"":"/") + file;
        }
        
        // Drops a trailing slash, except on the root, so the name and parent taken from the path
        // are its last segments.
        if (vpath.endsWith("/") && vpath.length()>1) {
            vpath = vpath.substring(0,vpath.length()-1);     
        }
        
        
        // Only names that contain ".." go through resolvePath.
        if (file.indexOf("..")!=-1) {
            vpath = resolvePath(vpath);            
        }            
        
        // Prints the requested name next to the resolved path on standard output.
        System.out.println(file +" <--" + vpath);
        
        if (vpath.startsWith("/postbox")) {

        	File parentDir = new File(vpath).getParentFile();
        	// The postbox root and its direct children become postbox objects. The explicit
        	// "/postbox" test is needed because its parent is "/", whose name is empty. Deeper
        	// paths such as "/postbox/box/f" become postbox files.
        	if (parentDir.getName().compareTo("postbox")==0 || vpath.compareTo("/postbox")==0) {
        		result = new ELOFtpPostbox(m_eloFtpUser, vpath);	
        	} else {
        		String[] vpathresolved = vpath.split("/");
        		result = new ELOFtpPostboxFile(m_eloFtpUser, vpath , null, -1);
        	}            
        } else if (vpath.startsWith("/chaos")) {
        	
        	String fileName = new File(vpath).getName();

        	String[] parts = fileName.split("\\$");
        	// A name of exactly four "$"-separated parts, as in "a$b$c$d", addresses one document
        	// version. The parent folder's name is the document id and parts[2] the version id;
        	// any other name is a chaos folder.
        	if (parts.length == 4) {
        		String docGuid = new File(vpath).getParentFile().getName();
        		try {
            		// Loads the document with all its versions, without a lock.
            		EditInfo editInfo = m_eloFtpUser.getIxWrapper().getIx().ix().checkoutDoc(docGuid, "-1", m_eloFtpUser.getIxWrapper().getCons().getEDIT_INFO().getMbSordDoc(), m_eloFtpUser.getIxWrapper().getCons().getLOCK().getNO());
	            	Document doc = editInfo.getDocument();
	            	// If no version id matches, or the call throws, the result stays null.
	            	for (DocVersion dv:doc.getDocs()) {
	            		if (parts[2].compareToIgnoreCase(dv.getGuid())==0) {
	            			result = new ELOFtpRepositoryDocument(m_eloFtpUser, vpath, editInfo.getSord(), dv);
	            			break;
	            		}
	            	}
				} catch (RemoteException e) {
				}            	
        	} else {
        		result = new ELOFtpChaosFolder(m_eloFtpUser, vpath);
        	}
        } else if (vpath.startsWith("/archive")) {                            
        		
        		// Any path below "/archive" is resolved in the repository; "/archive" itself
        		// becomes the repository root object.
        		if (vpath.compareTo("/archive")!=0) {
        		
        		
                try {
                    String lastName = new File(vpath).getName();
                    String arcPath = vpath.substring(8).replace('/','¶');
                    String guid = resolveELOGuid(vpath);
                    ELOFtpIXConfig config = (ELOFtpIXConfig)m_eloFtpUser.getIxWrapper().getConfig();
                    IXConnection client = m_eloFtpUser.getIxWrapper().getIx();
                    m_eloFtpUser.getIxWrapper().getClientInfo();
                    
                    Sord sord = null;
                    EditInfo editInfo = null;

                    // No repository object was found. A file request builds new document data in
                    // the parent, while a directory request returns null.
                    if (guid.compareToIgnoreCase("")==0) {
                        // still not resolved

                        String parentDir = new File(vpath).getParentFile().getAbsolutePath().replaceAll("\\\\", "/");                                                
                        
                        // java.io.File gives a platform path, so backslashes become slashes and
                        // any drive prefix up to ":" is dropped before comparing with "/archive".
                        if (parentDir.indexOf(":")!=-1) {
                        	parentDir=parentDir.substring(parentDir.indexOf(":")+1);
                        }

                        String parentGuid="";
                        
                        // Directly under /archive, the parent is the configured root folder or the
                        // repository root. Deeper parents are resolved the same way as the file
                        // itself.
                        if (parentDir.compareTo("/archive")==0) {
                        	if (config.getRootFolderID()==null ||  config.getRootFolderID().length()==0) {                                    
                                parentGuid=ELOFtpGlobals.SPECIAL_FOLDER_ARCROOT;
                            } else {
                                parentGuid=config.getRootFolderID();                                    
                            }
                        } else {
                            parentGuid = resolveELOGuid(parentDir);                            
                        }                        
                        
                        if (baseType.compareTo("f")==0) {

                            // Asks the server for initial document data under the parent, with
                            // sord, document and attachment members.
                            editInfo = client.ix().createDoc(parentGuid, "0", null, m_eloFtpUser.getIxWrapper().getCons().getEDIT_INFO().getMbSordDocAtt());

                            int maskId=-1;
                            // Files named .vbs or .js placed in the script folder get the
                            // "ELOScripts" mask and read-write archiving mode; other files keep
                            // the default mask.
                            if (parentGuid.compareToIgnoreCase(ELOFtpGlobals.SPECIAL_FOLDER_ELOSCRIPTS)==0) {
                                //Hook for ELOFamily Scripts
                                
                                if (lastName.toLowerCase().endsWith(".vbs") || lastName.toLowerCase().endsWith(".js")) {                                    
                                    maskId=m_eloFtpUser.getIxWrapper().lookupMaskName("ELOScripts");                                    
                                    editInfo.getSord().getDetails().setArchivingMode(m_eloFtpUser.getIxWrapper().getCons().getARCHIVING_MODE().getREADWRITE());
                                }                                                                
                            }
                            
                            // -1 means no mask was chosen.
                            if (maskId!=-1) {
                                editInfo.getSord().setMask(maskId);
                            }                            
                            
                            sord = editInfo.getSord();                                                                                          
                        } else {
                            return null;                                    
                        }                                                                                                                            
                    } else {                    
                        // Existing objects are checked out without a lock, with sord and document
                        // data.
                        LockZ lockz = m_eloFtpUser.getIxWrapper().getCons().getLOCK().getNO();         
                        EditInfoZ editz = m_eloFtpUser.getIxWrapper().getCons().getEDIT_INFO().getMbSordDoc();
                        editInfo = client.ix().checkoutSord(guid, editz, lockz);                        
                        sord = editInfo.getSord();
                    }
                    
                    // Sord types below 254 become folders and all others documents.
                    if (sord.getType()<254) {
                        result = new ELOFtpRepositoryFolder(m_eloFtpUser, vpath, sord);
                    } else {
                        result = new ELOFtpRepositoryDocument(m_eloFtpUser, vpath, editInfo);                        
                    }
                } catch (RemoteException e) {
                }    
            } else {
                
                // The root object starts at the configured root folder, or at the repository root
                // when none is set.
                ELOFtpIXConfig config = (ELOFtpIXConfig)m_eloFtpUser.getIxWrapper().getConfig();
                String parentGuid="";

                if (config.getRootFolderID()==null ||  config.getRootFolderID().length()==0) {                                    
                    parentGuid=ELOFtpGlobals.SPECIAL_FOLDER_ARCROOT;
                } else {
                    parentGuid=config.getRootFolderID();                                    
                }
                                                
                result = new ELOFtpRepositoryRoot(m_eloFtpUser, vpath, parentGuid);                    
            }
        } else if (vpath.startsWith("/import")) {
            if (vpath.compareTo("/import")!=0) {
                // Below /import, the segment after "/import/" is the alias and the rest a relative
                // path. "/import/in/sub/f" gives alias "in" and subFile "sub/f".
                String aliasName = vpath.substring(vpath.indexOf("/",1)+1);            
                
                String subFile = "";
                
                if (aliasName.contains("/")) {
                    subFile = aliasName.substring(aliasName.indexOf("/")+1);
                    aliasName=aliasName.substring(0, aliasName.indexOf("/"));
                    
                }
                
                
                List<ImportDir> lstImportDirs = ELOFtpConfig.getCurrentConfig().importdirs();
                for (ImportDir idir:lstImportDirs) {
                    // The first matching alias decides; if no alias matches, the result stays
                    // null.
                    if (aliasName.compareTo(idir.getAlias())==0) {
                        File importDir = new File(idir.getPath());
                        File currentFile = importDir;
                        // A configured path that is not an existing directory yields null.
                        if (importDir.isDirectory()) {
                            if (subFile.length()>0) {
                                currentFile=new File(importDir,subFile);
                                // Refuses relative parts that lead out of the import directory,
                                // such as "../x".
                                if (!isWithinDirectory(importDir, currentFile)) {
                                    result=null;
                                    break;
                                }
                            }
                            
                            // The native file wrapper serves the path under its virtual name
                            // vpath.
                            result = new ELOFtpNativeFtpFile(vpath, currentFile, m_eloFtpUser);
                            break;    
                        } else {
                            result=null;
                            break;
                        }
                    }                
                }                                
            } else {            
                result = new ELOFtpImportFolder(m_eloFtpUser, vpath);
            }
        } else if (vpath.startsWith("/administration")) {
            if (vpath.compareTo("/administration")==0) {
                result = new ELOFtpAdministrationFolder(m_eloFtpUser, vpath);
            } else {
                Sord sord = null;
                String folderId = "";
            
                File currentFile = new File(vpath);
                File parentFile = new File(vpath).getParentFile();
                
                // Three fixed names map to special script folders. "initdata" and its children
                // become config file objects instead.
                if (vpath.endsWith("/ixscripts")) {
                    folderId = ELOFtpGlobals.SPECIAL_FOLDER_IXSCRIPTINGBASE;                                                            
                } else if (vpath.endsWith("/eloscripts")) {
                    folderId = ELOFtpGlobals.SPECIAL_FOLDER_ELOSCRIPTS;                                                            
                } else if (vpath.endsWith("/jclientscripts")) {
                    folderId = ELOFtpGlobals.SPECIAL_FOLDER_JCLIENTSCRIPTINGBASE;                                                                                                                                                                                                                      
                } else if (vpath.endsWith("/initdata") || parentFile.getName().compareTo("initdata")==0) {
                	
                    if (currentFile.getName().compareTo("initdata")==0) {
                     
                    	result = new ELOFtpConfigFileFolder(m_eloFtpUser, vpath, "initdata");
                    	
                    } else {
                    	result = new ELOFtpConfigFile(m_eloFtpUser, vpath, null, "initdata/" + currentFile.getName());

                    	
                    }
                    
                }
                
                // Names not handled above check out folderId as a lean sord; a failing call leaves
                // null.
                if (result == null) {
                	EditInfoZ editz = m_eloFtpUser.getIxWrapper().getCons().getEDIT_INFO().getMbSordLean();
	                LockZ lockz = m_eloFtpUser.getIxWrapper().getCons().getLOCK().getNO();
	    	        EditInfo editInfo = null;
	    	        try {
						editInfo = m_eloFtpUser.getIxWrapper().getIx().ix().checkoutSord(folderId, editz, lockz);
						sord = editInfo.getSord();
		    	        result = new ELOFtpRepositoryFolder(m_eloFtpUser, vpath, sord);
						
					} catch (RemoteException e) {
					}
                }                
            
                
            }
            
        } else if (vpath.compareTo("/")==0) {
            // that is a request to root-dir
            result = new ELOFtpRootDir(m_eloFtpUser, vpath);            
        }
              
        // A path that matches no branch returns null.
        return result;
    }
    
	/**
	 * changes the working directory
	 * @param dir - the path to change to
	 */
    public boolean changeWorkingDirectory(String dir) throws FtpException {
    	// Uses type "d" so an unresolved archive path yields null rather than new document data.
    	FtpFile dirFile = createELOFtpFile(dir, "d");
    	// A missing folder or a file keeps the working directory
    	if (dirFile == null || !dirFile.isDirectory() || !dirFile.doesExist())
    		return false;
    	// Keeps the object so getWorkingDirectory and "./" lookups reuse it without another
    	// repository call.
    	m_workingDir = dirFile;
    	m_workingDirPath = m_workingDir.getAbsolutePath();
    	return true;
    }

    /**
     * Get file object.
     */
    public FtpFile getFile(String file) throws FtpException {
    	FtpFile ret = null;
    	
    	File absPath = new File(m_workingDirPath, file);
    	String path = absPath.getPath();   
    	
    	// Only the literal "./" returns the cached object; any other name is built anew with type
    	// "f".
    	if (file.compareTo("./")==0) {
    		ret = m_workingDir;    		    		
    	} else {
    		ret = createELOFtpFile(file,"f");
    	}
    	
    	return ret;        
    }


	public FtpFile getHomeDirectory() throws FtpException {
		// Built anew on each call with type "f".
		return createELOFtpFile(m_eloFtpUser.getHomeDirectory(),"f");
			
	}

	public FtpFile getWorkingDirectory() throws FtpException {
		return m_workingDir;
	}

	/**
	 * Tells the server that transfers may start at an offset.
	 */
	public boolean isRandomAccessible() {
		return true;
	}
   
}
