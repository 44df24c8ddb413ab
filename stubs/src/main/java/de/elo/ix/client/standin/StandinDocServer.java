// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Moves document content over loopback HTTP, as the repository server does. GET /doc?v=&lt;version guid&gt;
 * answers with the content (skipping "&amp;offset=n" bytes); POST /upload?t=&lt;token&gt; takes a body for a
 * version begun with checkinDocBegin and answers with the token, which is the upload result.
 */
public class StandinDocServer {

	private final File contentDir;
	private final File uploadDir;
	private final Set<String> pendingTokens = new HashSet<String>();
	private HttpServer server;
	private ExecutorService executor;

	public StandinDocServer(File contentDir, File uploadDir) {
		this.contentDir = contentDir;
		this.uploadDir = uploadDir;
	}

	/**
	 * Starts the server on 127.0.0.1 and a free port.
	 */
	public synchronized void start() throws IOException {
		contentDir.mkdirs();
		uploadDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ix-standin-docs");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/doc", this::handleDownload);
		server.createContext("/upload", this::handleUpload);
		// The dispatcher thread takes the daemon state of the thread that starts the server: started from a
		// daemon thread, it does not keep the JVM alive.
		Thread starter = new Thread(server::start, "ix-standin-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		}
		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while starting the document server", ex);
		}
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * The download URL of a stored version. It already carries a query, so callers can append "&amp;offset=n".
	 */
	public String downloadUrl(String versionGuid) {
		return base() + "/doc?v=" + fileName(versionGuid);
	}

	/**
	 * A fresh upload URL; its token becomes the upload result once a body was posted.
	 */
	public synchronized String newUploadUrl() {
		String token = UUID.randomUUID().toString();
		pendingTokens.add(token);
		return base() + "/upload?t=" + token;
	}

	/**
	 * Whether a body was posted for an upload result and not yet taken.
	 */
	public synchronized boolean hasUpload(String token) {
		return token != null && pendingTokens.contains(token.trim()) && new File(uploadDir, token.trim()).isFile();
	}

	/**
	 * The uploaded file for an upload result, or null if nothing was posted for it.
	 */
	public synchronized File takeUpload(String token) {
		if (token == null)
			return null;
		File f = new File(uploadDir, token.trim());
		if (!pendingTokens.remove(token.trim()) || !f.isFile())
			return null;
		return f;
	}

	/**
	 * The content file of a version guid.
	 */
	public File contentFile(String versionGuid) {
		return new File(contentDir, fileName(versionGuid));
	}

	private static String fileName(String guid) {
		return guid.replace("(", "").replace(")", "").toUpperCase();
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> ret = new HashMap<String, String>();
		String q = uri.getRawQuery();
		if (q == null)
			return ret;
		for (String part : q.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				ret.put(part.substring(0, eq), part.substring(eq + 1));
		}
		return ret;
	}

	private void handleDownload(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = query(ex.getRequestURI());
			String v = q.get("v");
			File f = v != null ? contentFile(v) : null;
			if (!"GET".equals(ex.getRequestMethod()) || f == null || !f.isFile()) {
				send(ex, 404, "not found");
				return;
			}
			long offset = q.containsKey("offset") ? Long.parseLong(q.get("offset")) : 0L;
			long length = Math.max(0L, f.length() - offset);
			ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, length == 0 ? -1 : length);
			try (InputStream in = Files.newInputStream(f.toPath()); OutputStream out = ex.getResponseBody()) {
				in.skipNBytes(Math.min(offset, f.length()));
				in.transferTo(out);
			}
		}
		catch (NumberFormatException nfe) {
			send(ex, 400, "bad offset");
		}
		finally {
			ex.close();
		}
	}

	private void handleUpload(HttpExchange ex) throws IOException {
		try {
			String token = query(ex.getRequestURI()).get("t");
			boolean known;
			synchronized (this) {
				known = token != null && pendingTokens.contains(token);
			}
			if (!"POST".equals(ex.getRequestMethod()) || !known) {
				send(ex, 404, "unknown upload");
				return;
			}
			File tmp = new File(uploadDir, token + ".part");
			try (InputStream in = ex.getRequestBody()) {
				Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(tmp.toPath(), new File(uploadDir, token).toPath(), StandardCopyOption.REPLACE_EXISTING);
			send(ex, 200, token);
		}
		finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
