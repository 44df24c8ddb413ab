/*
 * A thread that listens on a loopback TCP port, 30200 by default, for one-line commands that stop
 * the daemon. Both constructors bind the socket and start the thread at once. Each connection is
 * read for one line: "stop" in any letter case calls daemon.stopAsync and replies "1", anything
 * else replies "0", and then the socket is closed. close() sets the flag, closes the server socket
 * so that accept unblocks, waits 100 ms, and interrupts the thread if it is still running.
 */
package eu.fenvatia.ftp4elo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * ELO FTP4ELO control socket.
 * <br/>Used to stop FTP4ELO.
 */
public class ELOFtpControlSocket extends Thread {

	/**
	 * Port of control socket
	 */
	public final int PORT = 30200;

	private boolean closed = false;
	private ELOFtpDaemon daemon = null;
	/**
	 * Stays PORT unless the two-argument constructor sets it.
	 */
	private int port = PORT;
	private ServerSocket serverSocket = null;

	/**
	 * Constructor
	 * @param daemon Ftp daemon
	 * @throws IOException
	 */
	public ELOFtpControlSocket( ELOFtpDaemon daemon )
			throws IOException {

		this.daemon = daemon;
		init();
	}

	/**
	 * Constructor
	 * @param daemon Ftp daemon
	 * @param port Port of control socket
	 * @throws IOException
	 */
	public ELOFtpControlSocket( ELOFtpDaemon daemon, int port )
			throws IOException {

		// port must be assigned before init, because init binds the socket to it.
		this.port = port;
		this.daemon = daemon;
		init();
	}

	/**
	 * Close the control socket
	 */
	public void close() {

		closed = true;
		try {
			// Closing the socket makes a pending accept throw, so run ends its loop on the next
			// check of the flag.
			serverSocket.close();
		}
		catch ( IOException ioex ) {
			ioex.hashCode();
		}

		try {
			Thread.sleep( 100 );
		}
		catch ( Exception ex ) {
			ex.hashCode();
		}

		if ( this.isAlive() )
			this.interrupt();
	}

	private void init()
			throws IOException {

		// A backlog of 0 means the default queue length, and binding to loopback accepts local
		// connections only.
		serverSocket = new ServerSocket( port, 0, InetAddress.getLoopbackAddress() );
		this.start();
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {

		do {
			Socket socket = null;
			BufferedReader in = null;
			PrintWriter out = null;

			try {
				socket = serverSocket.accept();
				in = new BufferedReader( new InputStreamReader(
						socket.getInputStream() ) );
				out = new PrintWriter( socket.getOutputStream(), true );

				String command = in.readLine();
				String ret = "0";
				// "STOP" also triggers the stop; a client that disconnects without sending a line
				// gives null and the reply "0".
				if ( command != null && command.compareToIgnoreCase( "stop" ) == 0 ) {
					daemon.stopAsync();
					ret = "1";
				}
				out.write( ret + "\n" );
				out.flush();
			}
			catch ( IOException ioex ) {
				ioex.hashCode();
			}
			finally {
				// The client socket is closed after each command, even when reading or writing
				// failed.
				if ( socket != null )
					try {
						socket.close();
					}
					catch ( Exception ex ) {
						ex.hashCode();
					}
			}
		}
		while ( !closed );
	}
}
