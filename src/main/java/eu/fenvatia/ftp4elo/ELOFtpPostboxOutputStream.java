package eu.fenvatia.ftp4elo;

import de.elo.ix.client.ConfigFile;
import de.elo.ix.client.FileData;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.utils.ISODate;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

/**
 * Output stream needed for the postbox file.
 */
public class ELOFtpPostboxOutputStream extends OutputStream {

	/**
	 * Result set from backend.
	 */
	private ConfigFile[] m_configArray = null;
	private String m_extension = "";
	/**
	 * Pointer to the IXWrapper.
	 */
	private ELOIXWrapper m_ixWrapper = null;
	
	/**
	 * Current open parent postbox file.
	 */
	private ELOFtpFileBase m_parentFile = null;
	
	/**
	 * Stream used during file transfer.
	 */
	private OutputStream m_innerStream = null;
	
	/**
	 * URL connection used for transfer.
	 */
	private HttpURLConnection m_urlConnection = null;
	private String configFileName = null;
	/**
	 * Main constructor.
	 * In case of errors just throws an exception.
	 * @param parentFile Parent postbox file.
	 */
	public ELOFtpPostboxOutputStream(ELOFtpPostboxFile parentFile) throws IOException {

		String ownerName = parentFile.getOwnerName();
		// The owner name must be numeric text or NumberFormatException is thrown. Owner "12" and
		// name "a.txt" give "12/postbox/a.txt".
		int userId = Integer.parseInt(ownerName);
		String configPath = userId +"/postbox";
		String fileName = parentFile.getName();
		String configFile = configPath +"/"+ fileName;
		
		init(configFile, parentFile);
	}
	
	
	
	public ELOFtpPostboxOutputStream(ELOFtpConfigFile parentFile) throws IOException {

		init(parentFile.getConfigFilePath(), parentFile);
	}
	
	/**
	 * Common initialization.
	 * @param configFile Full path of the config file to write.
	 * @param parentFile Parent file.
	 */
	private void init(String configFile, ELOFtpFileBase parentFile) throws IOException {
		
		configFileName = configFile;
		
		m_parentFile = parentFile;
		m_ixWrapper = parentFile.getELOFtpUser().getIxWrapper();
		
		parentFile.getName();
		// The whole upload stays in memory until close, so its size is bounded by the heap.
		m_innerStream = new ByteArrayOutputStream();
	}
	
	/**
	 * Opens an output stream for the url connection.
	 * @param surl
	 * @param contentLength
	 * @return Null if not opened.
	 */
	private OutputStream openRequestStreamForUrl(String surl, long contentLength) throws IOException {
		OutputStream ret = null;
		
		try {
			
			URL url = new URL(surl);
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);

			// Open output stream. This will also connect to the URL
			ret = urlConnection.getOutputStream();
			
			m_urlConnection = urlConnection;
		}
		catch (IOException ioex) {
			
			// IOExceptions pass through unchanged; anything else is wrapped, keeping only its
			// message.
			throw ioex;
		}
		catch (Exception ex) {

			throw new IOException(ex.getMessage());
		}

		return ret;
	}
	
	/**
	 * @return the bytes written so far
	 */
	byte[] toByteArray() {

		return ((ByteArrayOutputStream)m_innerStream).toByteArray();
	}
	
	@Override
	public void close() throws IOException {

		
		IXConnection client = this.m_ixWrapper.getIx();
		if (m_innerStream != null){
			
			ByteArrayOutputStream bos = (ByteArrayOutputStream)m_innerStream;
			FileData fd = new FileData();
			fd.setData(bos.toByteArray());
			ConfigFile configFile = new ConfigFile();
			// Split at the last slash: "12/postbox/a.txt" gives name "a.txt" and dir "12/postbox".
			// A path without a slash makes the substring call throw.
			configFile.setName(configFileName.substring(configFileName.lastIndexOf("/")+1));
			configFile.setDir(configFileName.substring(0, configFileName.lastIndexOf("/")));
			configFile.setSize(bos.size());
			configFile.setLastModifiedISO(ISODate.now(TimeZone.getDefault()));
			configFile.setFileData(fd);
			// If checkin throws, the buffer stays set, so a later close tries again.
			client.ix().checkinConfigFiles(new ConfigFile[]{configFile}, LockC.NO);
			m_innerStream.close();
			// Clearing the buffer makes a second close do no checkin. Writes after close throw
			// NullPointerException.
			m_innerStream = null;
		}
		super.close();
	}
	
	@Override
	public void write(int b) throws IOException {

		m_innerStream.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {

		m_innerStream.write(b);
	}

	@Override
	public void write(byte[] b, int offset, int len) throws IOException {

		m_innerStream.write(b, offset, len);
	}
}
