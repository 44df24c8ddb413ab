/*
 * An OutputStream that stores the written bytes in the repository as a new document version. The
 * upload takes three steps: checkinDocBegin yields a version with an upload URL, the bytes are
 * POSTed to that URL, and close() passes the HTTP response to checkinDocEnd. With m_method 0 the
 * POST connection is opened in the constructor and writes go straight to it; with 1 the bytes go
 * to a temp file that close() posts. close() must run to finish the check-in, and it relies on
 * m_urlConnection, m_document and m_docVersion being set by the issue methods.
 */
package eu.fenvatia.ftp4elo;

import de.elo.ix.client.DocVersion;
import de.elo.ix.client.Document;
import de.elo.ix.client.EditInfo;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.utils.ISODate;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outputstream which passes the written data to ELO
 */
public class ELOFtpCheckinDocStream extends OutputStream {

	/**
	 * Logger
	 */
	protected Logger m_logger = LoggerFactory
			.getLogger( ELOFtpCheckinDocStream.class );

	/**
	 * May be replaced in issueDocVersion by a locked checkout that includes the document.
	 */
	private EditInfo m_editInfo = null;
	private String m_extension = "";
	/**
	 * Result of checkinDocBegin, which close() hands to checkinDocEnd.
	 */
	private Document m_document = null;
	/**
	 * First version returned by checkinDocBegin; close() stores the upload result on it.
	 */
	private DocVersion m_docVersion = null;
	private int m_method = 0;
	private OutputStream m_innerStream = null;
	private ELOFtpRepositoryDocument m_repDoc = null;
	private File m_tempFile = null;
	private ELOIXWrapper m_wrapper = null;
	/**
	 * The connection last opened by openRequestStreamForUrl; close() reads its response code and
	 * body.
	 */
	private HttpURLConnection m_urlConnection = null;

	/**
	 * Constructor
	 * 
	 * @param wrapper
	 *            The IX wrapper
	 * @param repDoc
	 *            The repository document for which the data stream is to be
	 *            opened
	 * @param editInfo
	 *            The admin data of the document
	 * @throws IOException
	 */
	public ELOFtpCheckinDocStream( ELOIXWrapper wrapper,
			ELOFtpRepositoryDocument repDoc, EditInfo editInfo )
			throws IOException {

		try {
			m_editInfo = editInfo;
			m_wrapper = wrapper;
			m_repDoc = repDoc;

			// In direct mode the version is issued and the HTTP request is opened here, before any
			// byte is written.
			if ( this.m_method == 0 )
				m_innerStream = this.issueDocStream();

			else {
				File tempFile = File.createTempFile( "eloftp", ".tmp" );
				m_innerStream = new FileOutputStream( tempFile );
				m_tempFile = tempFile;
			}
		}
		catch ( RemoteException rex ) {
			// The RemoteException is turned into an IOException without a message.
			throw new IOException();
		}
	}

	private DocVersion issueDocVersion()
			throws IOException {

		DocVersion ret = null;
		try {
			Calendar now = Calendar.getInstance();
			TimeZone timeZone = now.getTimeZone();

			// An EditInfo without a document is checked out again with lock YES, for the sord's
			// current version and including attachment data.
			if ( m_editInfo.getDocument() == null )
				m_editInfo = m_wrapper.getIx().ix().checkoutDoc(
						m_editInfo.getSord().getGuid(),
						m_editInfo.getSord().getDocVersion().getGuid(),
						m_wrapper.getCons().getEDIT_INFO().getMbSordDocAtt(),
						m_wrapper.getCons().getLOCK().getYES() );

			String shortName = m_repDoc.getName();
			String extension = "";
			Sord sord = m_editInfo.getSord();
			// The split uses the last dot, so "report.final.pdf" gives extension "pdf" and short
			// name "report.final"; a name without a dot keeps an empty extension.
			if ( shortName.indexOf( "." ) != -1 ) {
				extension = shortName.substring( shortName.lastIndexOf( "." ) + 1 );
				shortName = shortName.substring( 0, shortName.lastIndexOf( "." ) );
			}

			// Only for a sord without a positive id: it gets the short name, the current date in
			// the local zone, and a single ELO_FNAME key holding the full file name, which
			// replaces any existing keys.
			if ( sord.getId() <= 0 ) {
				sord.setName( shortName );
				sord.setXDateIso( ISODate.parseDate( new Date(),
						timeZone ) );
				ObjKey fname = new ObjKey();
				fname.setId( 51 );
				fname.setName( "ELO_FNAME" );
				fname.setData( new String[] { m_repDoc.getName() } );
				sord.setObjKeys( new ObjKey[] { fname } );
			}

			Document doc = m_editInfo.getDocument();
			DocVersion dv = new DocVersion();
			dv.setExt( extension );
			dv.setComment( "" );
			dv.setVersion( "" );
			// The document is sent with exactly one new version, and checkinDocBegin returns it
			// with the upload URL filled in.
			doc.setDocs( new DocVersion[] { dv } );
			doc = m_wrapper.getIx().ix().checkinDocBegin( doc );

			m_logger.info( "checkinDocBegin, doc=" + doc );
			m_logger.info( "checkinDocBegin, extension=" + extension );

			dv = doc.getDocs()[0];

			// m_extension must be set before openRequestStreamForUrl runs, because the
			// Content-Type header is built from it.
			m_extension = extension;
			m_document = doc;
			m_docVersion = dv;

			ret = dv;
		}
		catch ( RemoteException rex ) {
			throw new IOException();
		}
		return ret;
	}

	private OutputStream issueDocStream()
			throws IOException {

		DocVersion dv = this.issueDocVersion();
		return this.openRequestStreamForUrl( dv.getUrl(), 0 );
	}

	private OutputStream openRequestStreamForUrl( String surl, long contentLength )
			throws IOException {

		OutputStream ret = null;

		try {
			URL url = new URL( surl );
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod( "POST" );
			// For extension "pdf" the header is "application/elodm-pdf"; with no extension it is
			// "application/elodm-".
			urlConnection.setRequestProperty( "Content-Type", "application/elodm-"
					+ m_extension );
			urlConnection.setUseCaches( false );
			urlConnection.setDoOutput( true );
			urlConnection.setDoInput( true );

			// The request body goes through this stream, and the server's answer is only read when
			// close() asks for the response code.
			ret = urlConnection.getOutputStream();
			m_urlConnection = urlConnection;
		}
		catch ( IOException ioex ) {
			throw ioex;
		}
		catch ( Exception ex ) {
			throw new IOException( ex.getMessage() );
		}
		return ret;
	}

	@Override
	public void close()
			throws IOException {

		// The inner stream is closed first so that the HTTP body, or the temp file, is complete
		// before the upload or the response is handled.
		m_innerStream.flush();
		m_innerStream.close();

		try {
			byte[] buffer = new byte[1024];

			if ( this.m_method == 1 ) {

				// Buffered mode issues the version only now, then copies the temp file to the POST
				// stream in 1024-byte chunks.
				DocVersion dv = this.issueDocVersion();
				final OutputStream ostm = this.openRequestStreamForUrl(
						dv.getUrl(), m_tempFile.length() );

				final InputStream istm = new FileInputStream( m_tempFile );
				while ( true ) {
					int read = istm.read( buffer, 0, buffer.length );
					if ( read <= 0 )
						break;
					ostm.write( buffer, 0, read );
				}
				ostm.flush();
				ostm.close();
			}

			// Only 200 and 202 lead to checkinDocEnd. Any other code fails close() with an
			// IOException.
			int responseCode = m_urlConnection.getResponseCode();
			if ( (responseCode == HttpURLConnection.HTTP_OK)
					|| (responseCode == HttpURLConnection.HTTP_ACCEPTED) ) {

				// The whole response body is then read into memory.
				m_urlConnection.getContentType();
				m_urlConnection.getContentLength();

				InputStream istream = m_urlConnection.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				while ( true ) {
					int read = istream.read( buffer, 0, buffer.length );
					if ( read <= 0 )
						break;
					bos.write( buffer, 0, read );
				}
				// The body is decoded with the platform default charset and stored as the
				// version's upload result, which checkinDocEnd receives with the document.
				String uploadResult = new String( bos.toByteArray() );
				bos.close();
				m_docVersion.setUploadResult( uploadResult );

				// A sord without a positive id is checked in together with all its index fields
				// and no lock; otherwise only the document is passed, with lock YES.
				if ( m_editInfo.getSord().getId() <= 0 )
					m_document = m_wrapper.getIx().ix().checkinDocEnd(
							m_editInfo.getSord(),
							m_wrapper.getCons().getSORD().getMbAllIndex(),
							m_document,
							m_wrapper.getCons().getLOCK().getNO() );

				else
					m_document = m_wrapper.getIx().ix().checkinDocEnd(
							null,
							null,
							m_document,
							m_wrapper.getCons().getLOCK().getYES() );
			}
			else
				throw new IOException( "Upload failed with HTTP status " + responseCode );
		}
		catch ( RemoteException rex ) {
			// A RemoteException from check-in becomes an IOException without a message.
			throw new IOException();
		}
		finally {
			// The temp file is deleted whether or not the check-in succeeded.
			if ( m_tempFile != null )
				m_tempFile.delete();
		}
	}

	@Override
	public void write( int b )
			throws IOException {

		// Every write overload forwards unchanged to the stream chosen in the constructor.
		m_innerStream.write( b );
	}

	@Override
	public void write( byte[] b )
			throws IOException {

		m_innerStream.write( b );
	}

	@Override
	public void write( byte[] b, int offset, int len )
			throws IOException {

		m_innerStream.write( b, offset, len );
	}
}
