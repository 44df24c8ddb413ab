// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.utils.net;

/**
 * Thrown by every repository service call: unknown ids, refused logins, failed operations.
 */
public class RemoteException extends java.rmi.RemoteException {

	private static final long serialVersionUID = 1L;

	public RemoteException() {
		super();
	}

	public RemoteException(String msg) {
		super(msg);
	}

	public RemoteException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
