package eu.fenvatia.ftp4elo;

import de.elo.ix.client.DocVersion;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordZ;
import de.elo.utils.ISODate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;

/**
 * This class represents a repository document.
 */
public class ELOFtpRepositoryDocument extends ELOFtpSordBase {

	/**
	 * Shared by all instances, so two concurrent mkdir calls cannot both see the name as free and
	 * create the same folder twice.
	 */
	private static final Object m_dirCreateObj = new Object();
	
	/**
	 * Checkin data.
	 */
	private EditInfo m_editInfo = null;
	
	/**
	 * DocVersion data.
	 */
	private DocVersion m_docVersion = null;

	/**
	 * Main constructor.
	 * @param eloFtpUser User context.
	 * @param absolutePath Absolute path of the document.
	 * @param editInfo EditInfo with SORD and DOCVERSION (file).
	 */
	public ELOFtpRepositoryDocument(
		ELOFtpUser eloFtpUser, String absolutePath, EditInfo editInfo
		) throws FtpException {

		this(eloFtpUser, absolutePath, editInfo.getSord());
		// Set after the chained constructor. Documents built from a Sord alone keep null here, and
		// createOutputStream passes that on.
		m_editInfo = editInfo;
	}
	
	
	/**
	 * Constructor using a SORD.
	 * @param eloFtpUser User context.
	 * @param absolutePath Absolute path of the document.
	 * @param eloSord Current SORD.
	 * @throws FtpException
	 */
	public ELOFtpRepositoryDocument(
		ELOFtpUser eloFtpUser, String absolutePath, Sord eloSord
		) throws FtpException {

		this(eloFtpUser, absolutePath, eloSord, eloSord.getDocVersion());
	}
	
	/**
	 * Constructor using a SORD and a doc version.
	 * @param eloFtpUser User context.
	 * @param absolutePath Absolute path of the document.
	 * @param eloSord Current SORD.
	 * @param dv DocVersion.
	 * @throws FtpException
	 */
	public ELOFtpRepositoryDocument(
		ELOFtpUser eloFtpUser, String absolutePath, Sord eloSord, DocVersion dv
		) throws FtpException {

		super(eloFtpUser, absolutePath, eloSord);
		
		// Fall back to the doc version of the SORD.
		if (dv == null) {
			// When called through the Sord constructor this is the same value, so dv may still be
			// null.
			dv = eloSord.getDocVersion();
		}
		
		if (dv != null) {
			
			String lastModified = "";
			
			Calendar now = Calendar.getInstance();
			TimeZone timeZone = now.getTimeZone();
			
			// The update date wins and the create date is the fallback. With neither,
			// m_lastModified keeps the value set by the base class.
			if (dv.getUpdateDateIso() != null && dv.getUpdateDateIso().length() > 0)
				lastModified = dv.getUpdateDateIso();
			else if (dv.getCreateDateIso() != null && dv.getCreateDateIso().length() > 0)
				lastModified = dv.getCreateDateIso();
			
			if (lastModified.length() > 0)
				m_lastModified = ISODate.toDate(lastModified, timeZone).getTime();
			if (dv.getExt() != null && dv.getExt().length() > 0)
				m_name+="." + dv.getExt();
			m_docVersion = dv;
			m_size = dv.getSize();
		}
	}
	
	/**
	 * Opens an inputstream for the url connection.
	 * @param offset The offset in bytes which will be skipped
	 * @return Null if not opened.
	 */
	@Override
	public InputStream createInputStream(long offset) throws IOException {

		InputStream ret = null;
		
		try {
			
			String surl = m_docVersion.getUrl();

			if (offset > 0){
				// Offset is appended as a query parameter, which assumes the URL already carries a
				// query string.
				surl+="&offset=" + offset;
			}
			URL url = new URL(surl);
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches(false);

			// Any status other than 200 returns null instead of throwing.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			
				urlConnection.getContentType();
				urlConnection.getContentLength();
				
				ret = urlConnection.getInputStream();
			}
		}
		catch (IOException ioex) {
			throw ioex;
		}
		catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
		return ret;		
	}
	
	/**
	 * Opens an outputstream for checking in the document.
	 * @param offset Not used.
	 * @return OutputStream to write to.
	 */
	@Override
	public OutputStream createOutputStream(long offset) throws IOException {

		return new ELOFtpCheckinDocStream(m_eloFtpUser.getIxWrapper(), this, m_editInfo);
	}
	
	public List<FtpFile> listFiles() {

		return null;
	}
	
	/**
	 * Creates a folder with this name below the parent folder.
	 * @return True if OK.
	 */
	@Override
	public boolean mkdir() {
		
		boolean ret = false;
		
		synchronized (m_dirCreateObj) {
		
			try {

				String parentGuid = new StringBuilder().append(m_eloSord.getParentId()).toString();
				
				int parentType = m_eloFtpUser.getIxWrapper().getSordType(parentGuid);
				
				// An empty result means no child with this name exists under the parent. An
				// existing one counts as success without creating anything.
				if (m_eloFtpUser.getIxWrapper().lookupRepositoryPath(m_name, "/", false, true, parentGuid).length() == 0) {
			
					SordZ sordz = m_eloFtpUser.getIxWrapper().getCons().getSORD().getMbLean();
	
					IXConnection client = m_eloFtpUser.getIxWrapper().getIx();
					EditInfo editInfo = client.ix().createSord(
						parentGuid, null, m_eloFtpUser.getIxWrapper().getCons().getEDIT_INFO().getMbSord()
						);
					
					m_eloSord = editInfo.getSord();
					// Folder type is one deeper than the parent, e.g. parent type 3 gives 4.
					// Folders directly below the root always get type 1.
					m_eloSord.setMask(1);
					// Top level folders below the root get type 1
					if (parentGuid.compareTo(ELOFtpGlobals.SPECIAL_FOLDER_ARCROOT) == 0)
						m_eloSord.setType(1);
					else
						m_eloSord.setType(parentType+1);
					m_eloSord.setName(m_name);
					
					int objectid = client.ix().checkinSord(
						m_eloSord, sordz, m_eloFtpUser.getIxWrapper().getCons().getLOCK().getNO()
						);
					String sordGuid = new StringBuilder().append(objectid).toString();
					if (sordGuid.compareTo("") == 0)
						throw new RemoteException("");					
					ret = true;
				}
				else {
					ret = true;
				}
			}
			catch (RemoteException rex) {
				// Any failure is logged and mkdir returns false.
				rex.printStackTrace(System.out);
			}
			catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
		return ret;
	}
}
