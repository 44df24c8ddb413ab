/*
 * Tests the LPR server by sending jobs framed as in RFC 1179 to a free port. Accepted files land
 * in the output dir named by a 14-digit timestamp, with -1 added on a clash. Judging by the
 * assertions, .ps is used for PostScript content or a job printed with the o command, and .bin
 * otherwise. A port with a queue name refuses other queues, in any letter case. With deleteFiles
 * set, no file is kept.
 */
package eu.fenvatia.ftp4elo.lpr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LPRServerSocketTest {

	@TempDir
	File dir;

	/**
	 * The probe socket only finds a free port and is closed before the server binds it; an empty
	 * queue name accepts jobs for any queue.
	 */
	private LPRPortSettings port(String queue, boolean deleteFiles) throws Exception {
		LPRPortSettings settings = new LPRPortSettings();
		try (ServerSocket probe = new ServerSocket(0)) {
			settings.setPort(probe.getLocalPort());
		}
		settings.setQueueName(queue);
		settings.setOutputDir(dir.getPath());
		settings.setDeleteFiles(deleteFiles);
		return settings;
	}

	/**
	 * Sends one job as an LPD client does (RFC 1179): the control file before or after the data file. Returns
	 * the acknowledgements received, ending at the first refusal.
	 */
	private static String print(int port, String queue, String control, boolean controlFirst, byte[] data) throws Exception {
		// Each acknowledgement byte is appended as its number, so a full job reads "00000": one
		// for the receive-job command plus two for each file.
		StringBuilder acks = new StringBuilder();
		try (Socket socket = new Socket("127.0.0.1", port)) {
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			// Byte 2, then the queue name and a newline, opens a receive-job command.
			out.write(("\002" + queue + "\n").getBytes(StandardCharsets.ISO_8859_1));
			acks.append(in.read());
			byte[] cf = control.getBytes(StandardCharsets.ISO_8859_1);
			// Stops as soon as a refusal (1) has been read; a refused queue therefore yields just
			// "1".
			for (int i = 0; i < 2 && acks.indexOf("1") < 0; i++) {
				// True when the control file is due: first pass with controlFirst, or second pass
				// without it.
				boolean sendControl = (i == 0) == controlFirst;
				byte[] file = sendControl ? cf : data;
				// Subcommand 2 announces the control file and 3 the data file, each with its byte
				// count and name; the control file refers to dfA001host.
				out.write(((sendControl ? "\002" : "\003") + file.length + (sendControl ? " cfA001host\n" : " dfA001host\n")).getBytes(StandardCharsets.ISO_8859_1));
				acks.append(in.read());
				out.write(file);
				// A zero byte ends each file, after which the server acknowledges it.
				out.write(0);
				acks.append(in.read());
			}
		}
		return acks.toString();
	}

	@Test
	void printJobsLandAsPostScriptOrBinaryFiles() throws Exception {
		LPRPortSettings settings = port("", false);
		LPRServerSocket server = LPRServerSocket.create(settings);
		byte[] ps = "%!PS-Adobe-3.0\nshowpage\n".getBytes(StandardCharsets.ISO_8859_1);
		// 20000 plain bytes with no PostScript header.
		byte[] text = new byte[20000];
		Arrays.fill(text, (byte) 'x');
		try {
			// The first job carries PostScript with the l command, the second plain text with the
			// o command, the third plain bytes for queue raw.
			assertEquals("00000", print(settings.getPort(), "lp", "Hhost\nPuser\nldfA001host\n", false, ps));
			assertEquals("00000", print(settings.getPort(), "lp", "Hhost\nPuser\nodfA001host\n", true, "plain".getBytes()));
			assertEquals("00000", print(settings.getPort(), "raw", "Hhost\nPuser\nldfA001host\n", true, text));
		} finally {
			server.stop();
		}

		File[] files = dir.listFiles();
		Arrays.sort(files);
		assertEquals(3, files.length, Arrays.toString(files));
		assertEquals(1, Arrays.stream(files).filter(f -> f.getName().matches("\\d{14}\\.bin")).count());
		// Two .ps files, the second getting -1 when both fall in the same second.
		assertEquals(2, Arrays.stream(files).filter(f -> f.getName().matches("\\d{14}(-1)?\\.ps")).count());
		for (File f : files) {
			byte[] content = Files.readAllBytes(f.toPath());
			if (f.getName().endsWith(".bin")) {
				assertArrayEquals(text, content);
			} else if (content[0] == '%') {
				assertArrayEquals(ps, content);
			}
		}
	}

	@Test
	void deletingPortKeepsNoFileAndOtherQueuesAreRefused() throws Exception {
		LPRPortSettings settings = port("invoices", true);
		LPRServerSocket server = LPRServerSocket.create(settings);
		try {
			// INVOICES matches the configured queue invoices.
			assertEquals("00000", print(settings.getPort(), "INVOICES", "ldfA001host\n", true, "data".getBytes()));
			assertEquals("1", print(settings.getPort(), "other", "ldfA001host\n", true, "data".getBytes()));
		} finally {
			server.stop();
		}
		// With deleteFiles set, even the accepted job leaves no file behind.
		assertEquals(0, dir.listFiles().length);
	}
}
