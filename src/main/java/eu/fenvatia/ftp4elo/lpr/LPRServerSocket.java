/*
 * Runs an LPD listener on its own daemon thread, and each accepted connection gets its own daemon
 * client thread. A client first sends a command line, which must be "receive a printer job" (code
 * 2) for the configured queue. After that it sends sub-commands: control files are kept as lines
 * in a map shared by the connection, and each data file is streamed in 8 KB blocks to the handler
 * as its own job. Every accepted step is answered with a zero byte, and a refusal with 1; stop()
 * closes the server socket, which ends the accept loop.
 */
package eu.fenvatia.ftp4elo.lpr;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One LPR port: an LPD server (RFC 1179) that takes "receive a printer job" requests on its own thread and hands
 * every data file to an LPRFilePrintJobHandler writing into the port's output folder.
 */
public class LPRServerSocket implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(LPRServerSocket.class);

	private final LPRPortSettings settings;
	private final LPRPrintJobHandler handler;
	private final ServerSocket serverSocket;
	private final Thread thread;

	private LPRServerSocket(LPRPortSettings settings) throws IOException {
		this.settings = settings;
		this.handler = new LPRFilePrintJobHandler(new File(settings.getOutputDir()));
		// The port is bound here, so create() throws the IOException when the port cannot be
		// opened, before any thread starts.
		this.serverSocket = new ServerSocket(settings.getPort());
		this.thread = new Thread(this, "LPR-" + settings.getPort());
		this.thread.setDaemon(true);
	}

	/**
	 * Listens on the port of the settings and serves print jobs until stop() is called.
	 */
	public static LPRServerSocket create(LPRPortSettings settings) throws IOException {
		LPRServerSocket ret = new LPRServerSocket(settings);
		ret.thread.start();
		logger.info("LPR port " + settings.getPort() + " listening, print jobs go to " + settings.getOutputDir());
		return ret;
	}

	public void stop() {
		try {
			serverSocket.close();
			// Closing the socket makes the blocked accept() throw, and run() then leaves its loop;
			// join waits at most one second, and client threads are not waited for.
			thread.join(1000);
		} catch (Exception ex) {
			logger.warn("Error stopping LPR port " + settings.getPort(), ex);
		}
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread client = new Thread(() -> serve(socket), thread.getName() + "-" + socket.getRemoteSocketAddress());
				client.setDaemon(true);
				client.start();
			} catch (IOException ex) {
				// After stop() the accept failure is expected, so it is not logged.
				if (!serverSocket.isClosed()) {
					logger.error("LPR port " + settings.getPort() + ": accept failed", ex);
				}
			}
		}
	}

	/** Serves one connection: the command line, then the control and data file sub-commands of the job. */
	private void serve(Socket socket) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String command = readLine(in);
			if (command == null || command.isEmpty()) {
				return;
			}
			// The first byte is the command code and the rest the queue name, so "\002lp" gives
			// code 2 and queue "lp".
			String queue = command.substring(1).trim();
			String queueName = settings.getQueueName();
			if (command.charAt(0) != 2 || (queueName != null && !queueName.isEmpty() && !queueName.equalsIgnoreCase(queue))) {
				logger.warn("LPR port " + settings.getPort() + ": refused command " + (int) command.charAt(0) + " for queue '" + queue + "'");
				out.write(1);
				return;
			}
			out.write(0);
			Map<String, Object> extraData = new HashMap<String, Object>();
			extraData.put("Queue", queue);
			String sub;
			// An empty line or end of stream ends the job; the connection is then closed by
			// try-with-resources.
			while ((sub = readLine(in)) != null && !sub.isEmpty()) {
				if (sub.charAt(0) == 1) {
					// abort job: no data file is held back, so there is nothing to drop
					continue;
				}
				// Splitting with limit 2 keeps spaces in the name: "\003123 dfA001host" gives
				// count 123 and name "dfA001host". A non-numeric count throws and is logged below.
				String[] countName = sub.substring(1).split(" ", 2);
				long count = Long.parseLong(countName[0].trim());
				if (sub.charAt(0) == 2) {
					out.write(0);
					// readNBytes returns fewer bytes if the stream ends early, and ISO-8859-1 maps
					// each byte to one char.
					byte[] control = in.readNBytes((int) count);
					extraData.put("ControlFile", Arrays.asList(new String(control, StandardCharsets.ISO_8859_1).split("\n")));
				} else if (sub.charAt(0) == 3) {
					out.write(0);
					extraData.put("DataFile", countName.length > 1 ? countName[1] : "");
					receiveData(in, count, extraData);
				} else {
					out.write(1);
					return;
				}
				// Every file must be followed by a zero byte, and only then is it acknowledged.
				if (in.read() != 0) {
					throw new IOException("file not ended by a zero byte");
				}
				out.write(0);
			}
		} catch (Exception ex) {
			logger.error("LPR port " + settings.getPort() + ": print job failed", ex);
		}
	}

	/** Streams one data file of count bytes to the handler; a file that breaks off is dropped. */
	private void receiveData(InputStream in, long count, Map<String, Object> extraData) throws IOException, LPRException {
		byte[] buffer = new byte[8192];
		// The first block is read before handleStart so that the PostScript check sees the data's
		// first bytes. For count 20000 the reads are 8192, 8192 and 3616; then min(8192, 0) = 0
		// reads nothing and the loop ends.
		int read = in.readNBytes(buffer, 0, (int) Math.min(buffer.length, count));
		// A copy, so later sub-commands on this connection do not change this job's map.
		LPRPrintJob job = new LPRPrintJob(new HashMap<String, Object>(extraData), isPostScript(extraData, buffer, read), settings.isDeleteFiles());
		handler.handleStart(job);
		try {
			while (read > 0) {
				handler.handleData(job, buffer, 0, read);
				count -= read;
				read = in.readNBytes(buffer, 0, (int) Math.min(buffer.length, count));
			}
			if (count > 0) {
				throw new EOFException(count + " bytes of the data file missing");
			}
		} catch (IOException | LPRException ex) {
			// The job is marked for deletion before handleFinish sees it; if handleStart throws,
			// handleFinish is not called.
			job.setDeleteFiles(true);
			throw ex;
		} finally {
			handler.handleFinish(job);
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean isPostScript(Map<String, Object> extraData, byte[] data, int length) {
		// Present only when the control file came before this data file.
		List<String> control = (List<String>) extraData.get("ControlFile");
		if (control != null) {
			for (String line : control) {
				if (line.startsWith("o")) {
					return true;
				}
			}
		}
		return length >= 2 && data[0] == '%' && data[1] == '!';
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// The newline is not kept; at end of stream a partial line is returned, or null if nothing
		// was read.
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				return line.size() > 0 ? line.toString(StandardCharsets.ISO_8859_1) : null;
			}
			line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
