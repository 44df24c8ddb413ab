// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

import de.elo.ix.client.standin.StandinRepository;
import de.elo.utils.net.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One logged-in session: the service (ix()), the constants (getCONST()) and content transfer over HTTP.
 */
public class IXConnection {

	private static final IXServicePortC CONST = new IXServicePortC();

	private final StandinRepository.Port port;

	IXConnection(StandinRepository.Port port) {
		this.port = port;
	}

	public IXConnIXServicePortIF ix() {
		return port;
	}

	public IXServicePortC getCONST() {
		return CONST;
	}

	public LoginResult getLoginResult() {
		return port.getLoginResult();
	}

	/**
	 * Ends the session; later service calls throw RemoteException.
	 */
	public void close() {
		port.close();
	}

	/**
	 * Downloads the content behind a version URL into a file.
	 */
	public void download(String url, File file) throws RemoteException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new RemoteException("Download failed with HTTP status " + conn.getResponseCode() + ": " + url);
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				in.transferTo(out);
			}
		}
		catch (IOException ex) {
			if (ex instanceof RemoteException)
				throw (RemoteException) ex;
			throw new RemoteException("Download failed: " + url, ex);
		}
	}

	/**
	 * Uploads a file to a URL from checkinDocBegin and returns the upload result for checkinDocEnd.
	 */
	public String upload(String url, File file) throws RemoteException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(file)) {
				in.transferTo(out);
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_ACCEPTED)
				throw new RemoteException("Upload failed with HTTP status " + status + ": " + url);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				in.transferTo(bos);
			}
			return bos.toString("UTF-8");
		}
		catch (IOException ex) {
			if (ex instanceof RemoteException)
				throw (RemoteException) ex;
			throw new RemoteException("Upload failed: " + url, ex);
		}
	}
}
