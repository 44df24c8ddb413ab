/*
 * Unpacks one parsed mail into a private temporary directory that lives as long as the session.
 * Every attachment is saved there, and when no attachment was saved, HTTP and HTTPS links found in
 * the body can be downloaded there too. The constructor does all the work, attachments first,
 * because the link step depends on the attachment results; callers then read the list of produced
 * files. close() deletes the directory with its contents, so the files are usable only until then,
 * which suits try-with-resources.
 */
package eu.fenvatia.ftp4elo.activeimport.eml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMLReaderSession implements AutoCloseable {
	protected Logger log = LoggerFactory.getLogger(EMLReaderSession.class);
	
	/**
	 * The random id names the session's temp folder and serves as the fallback name for
	 * attachments without a file name.
	 */
	private UUID sessionId=UUID.randomUUID();
	private File tempDir=null;
	private EMLReader emlReader=null;
	/**
	 * Collects saved attachments first, then downloaded links; the getter hands out this same
	 * list.
	 */
	private ArrayList<File> attachmentFiles = new ArrayList<File>();
	/**
	 * These counters are raised only for successfully saved attachments, by their .pdf or .xml
	 * extension.
	 */
	private int pdfCount = 0;
	private int xmlCount = 0;

	/**
	 * Extracts links by default.
	 */
	public EMLReaderSession(File file) throws IOException, MessagingException {
		this(new EMLReader(file), true);
	}
	
	public EMLReaderSession(File file, boolean extractLinks) throws IOException, MessagingException {
		this(new EMLReader(file), extractLinks);
	}
	
	public EMLReaderSession(EMLReader reader, boolean extractLinks) throws IOException {
		// Each session gets a unique subfolder under java.io.tmpdir; mkdirs also returns false
		// when the folder already exists, which aborts construction.
		File tmpDir= new File(System.getProperty("java.io.tmpdir"), "SWXEMLReader/" + sessionId.toString());
		if (!tmpDir.mkdirs()) {
			throw new IOException("Cannot create temp dir " + tmpDir.getPath());
		}
		tempDir=tmpDir;
		emlReader = reader;
		this.extractAttachments();
		if (extractLinks) {
			extractLinks();
		}
		
	}
	
	public File getTempDir() {
		return tempDir;
	}

	public EMLReader getEMLReader() {
		return emlReader;
	}
	
	public ArrayList<File> getAttachmentFiles() {
		return attachmentFiles;
	}

	
	private void extractAttachments() {
		// attCount advances only after a successful save, so saved names are numbered without
		// gaps; a failing attachment is logged and skipped.
		int attCount=0;
		if (log.isInfoEnabled()) {
			log.info("Extracting attachments: " + emlReader.attachments().size());
		}
		for(EMLAttachment att: emlReader.attachments()) {
			String attName = att.getFileName();
			String ext = att.getExtension();
			// Extensions are normalized: "pdf" becomes ".pdf" and an empty one ".bin"; for name
			// "invoice" the first saved file is "invoice_0.pdf", while a nameless one becomes
			// "<session id>_0.pdf".
			if (TextUtils.isEmpty(ext)) {
				ext = ".bin";
			}
			if (!ext.startsWith(".")) {
				ext = "." + ext;
			}
			if (attName == null || attName.length() == 0) {
				attName=sessionId.toString();
			}
			String fileName=attName + "_" + attCount + ext;
			// In Dateinamen unzulässige Zeichen (z.B. doppelte Anführungszeichen) durch "_" ersetzen
			fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
			File localFile = new File(tempDir, fileName);
			try {
				att.saveTo(localFile);
				attachmentFiles.add(localFile);
				if (ext.equalsIgnoreCase(".pdf")) {
					pdfCount++;
				}
				else if (ext.equalsIgnoreCase(".xml")) {
					xmlCount++;
				}
				attCount++;
			}
			catch(Exception ex) {
				if (log.isErrorEnabled()) {
					log.error("Error extracting attachment " + attName + " --> " ,ex);
				}
			}
		}
	}
	
	private void extractLinks() {
		 
		try {
			// Matches the scheme, a host of at least two dot-separated labels, and an optional
			// path whose last character cannot be a period, comma or colon, so trailing sentence
			// punctuation is not taken into the URL.
			Pattern patternHttp = Pattern.compile("(http|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
			int linkIndex=0;
			// This relies on extractAttachments having run first; a mail whose attachments all
			// failed to save counts as having none.
			if (attachmentFiles.size() == 0 && pdfCount == 0 && xmlCount == 0) {
				// Links in der E-Mail werden nur heruntergeladen, wenn die E-Mail keine Anhänge enthält.
				String mailBody = emlReader.getBody();
				// A missing body is treated as empty, which yields no matches.
				if (mailBody == null) {
					mailBody="";
				}
			    Matcher matcher = patternHttp.matcher(mailBody);
			    while(matcher.find()){
			    	String downloadUrl = matcher.group(0);
			    	// These three fixed markup URLs are skipped, so doctype and namespace
			    	// declarations in HTML bodies are not downloaded.
			    	if (downloadUrl.equalsIgnoreCase("http://www.w3.org/TR/html4/loose.dtd")) {
			    		continue;
			    	}
			    	
			    	if (downloadUrl.equalsIgnoreCase("http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd")) {
			    		continue;
			    	}
			    	if (downloadUrl.equalsIgnoreCase("http://www.w3.org/1999/xhtml")) {
			    		continue;
			    	}
			    	// Each URL gets its own client with 60-second connect, connection-request and
			    	// socket timeouts; the client and the response are closed after every link.
			    	int timeout = 60;
					RequestConfig config = RequestConfig.custom()
					  .setConnectTimeout(timeout * 1000)
					  .setConnectionRequestTimeout(timeout * 1000)
					  .setSocketTimeout(timeout * 1000).build();
			    	try (CloseableHttpClient httpclient = HttpClientBuilder.create().setDefaultRequestConfig(config).build()) {
			    	    HttpGet get = new HttpGet(downloadUrl);
			    	    try (CloseableHttpResponse response = httpclient.execute(get)) {
			    	    	HttpEntity entity = response.getEntity();
			    	    	if (entity != null) {
			    	    		Header headerDisp = response.getFirstHeader("Content-Disposition");
			    	    		Header headerContentType = entity.getContentType();
			    	    		String contentType = null;
			    	    		if (headerContentType != null) {
			    	    			contentType = headerContentType.getValue();
			    	    		}
			    	    		
			    	    		String contentDisposition = null; 
			    	    		if (headerDisp != null) {
			    	    			contentDisposition=headerDisp.getValue();
			    	    		}
			    	    		
			    	    		String extension=".bin"; 
			    	    		String dispositionFileName=null; 
			    	    		String oriFileName=null; 
			    	    		// The prefix carries linkIndex, e.g. "DownloadFile_0_", so each
			    	    		// download gets a distinct local name.
			    	    		String localFileName="DownloadFile_"+linkIndex+"_";
			    	    		
			    	    		if (!TextUtils.isEmpty(contentDisposition)) {
			    	    			String filenameParam = "filename=";
			    	    			if (contentDisposition.toLowerCase().contains(filenameParam)) {
			    	    				// Everything after "filename=" is taken and quotes are
			    	    				// removed: for attachment; filename="report.pdf" the name
			    	    				// is "report.pdf", the extension ".pdf", and the local
			    	    				// file "DownloadFile_0_report.pdf".
			    	    				String name = contentDisposition.substring(contentDisposition.toLowerCase().indexOf(filenameParam) + filenameParam.length()).replace("\"", "");
			    	    				if (name.contains(".")) {
			    	    					extension = name.substring(name.lastIndexOf("."));
			    	    					name=name.substring(0,name.lastIndexOf("."));
			    	    					dispositionFileName=name + extension;
			    	    					oriFileName=dispositionFileName;
			    	    				}
			    	    				else {
			    	    					// Without a dot, ".bin" is appended, so "data" gives
			    	    					// "data.bin"; extension stays ".bin", which lets the
			    	    					// content-type mapping below still run.
			    	    					dispositionFileName=name + extension;
			    	    				}
			    	    				
			    	    				localFileName=localFileName + dispositionFileName;
			    	    			}
			    	    			
			    	    		}
			    	    		
			    	    		// This runs only while extension is still the initial ".bin".
			    	    		// Parameters after ";" are dropped, so "application/pdf;
			    	    		// charset=x" maps to ".pdf", giving "DownloadFile_0_.pdf" with no
			    	    		// disposition or "DownloadFile_0_data.bin.pdf" after the case
			    	    		// above; unmapped types append ".bin".
			    	    		if (!TextUtils.isEmpty(contentType) && extension == ".bin") {
			    	    			if (contentType.contains(";")) {
			    	    				contentType=contentType.substring(0,contentType.indexOf(";"));
			    	    			}
			    	    			
			    	    			if (contentType.equalsIgnoreCase("application/vnd.ms-xpsdocument")) {
			    	    				extension = ".xps";
			    	    			}
			    	    			else if (contentType.equalsIgnoreCase("application/pdf")) {
			    	    				extension = ".pdf";
			    	    			}
			    	    			else if (contentType.equalsIgnoreCase("text/html")) {
			    	    				extension = ".html";
			    	    			}
			    	    			else if (contentType.equalsIgnoreCase("image/jpeg")) {
			    	    				extension = ".jpg";
			    	    			}
			    	    			else if (contentType.equalsIgnoreCase("image/gif")) {
			    	    				extension = ".gif";
			    	    			}
			    	    			else if (contentType.equalsIgnoreCase("image/png")) {
			    	    				extension = ".png";
			    	    			} 
			    	    			else if (contentType.equalsIgnoreCase("image/tif")) {
			    	    				extension = ".tif";
			    	    			}
			    	    			else if (contentType.equalsIgnoreCase("application/vnd.ms-excel")) {
			    	    				extension = ".xls";
			    	    			}
			    	    			else if (contentType.equalsIgnoreCase("application/vnd.ms-word")) {
			    	    				extension = ".doc";
			    	    			}
			    	    			else if (contentType.equalsIgnoreCase("text/plain")) {
			    	    				extension = ".txt";
			    	    			}
			    	    			
			    	    			localFileName=localFileName+extension;
			    	    		}
			    	    		// In Dateinamen unzulässige Zeichen (z.B. Pfadtrenner) durch "_" ersetzen
			    	    		localFileName = localFileName.replaceAll("[\\\\/:*?\"<>|]", "_");
			    	    		File myFile = new File(tempDir, localFileName);
			    	            if (myFile != null) {
				    		        try (FileOutputStream outstream = new FileOutputStream(myFile)) {
				    		            // The response body is streamed into the file, and the
				    		            // file is listed only after the write has finished.
				    		            entity.writeTo(outstream);
				    		        }
				    		        attachmentFiles.add(myFile);
			    	            }
			    	        }
			    	    	// linkIndex advances for every response received, even one without a
			    	    	// body. A request that fails with an IOException leaves the index
			    	    	// unchanged, is logged as a warning, and the loop moves on to the next
			    	    	// URL.
			    	    	linkIndex++;
			    	    }
			    	} 
			    	catch(IOException ex) {
			    		if (log.isWarnEnabled()) {
			    			log.warn("Error downloading: " + downloadUrl);
			    		}
			    	}
			    }
			}
		}
		catch(Throwable ex) {
			throw ex;
		}
	}

	@Override
	public void close() throws Exception {
		// Deletes the whole session folder, including every file in the attachment list.
		if (tempDir != null && tempDir.isDirectory()) {
			FileUtils.deleteDirectory(tempDir);
		}
		
	}

	
}
