// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

import de.elo.ix.client.standin.StandinRepository;
import de.elo.utils.net.RemoteException;

/**
 * Opens connections to the repository at one URL. In the stand-in, the URL names an in-process repository.
 */
public class IXConnFactory {

	private final String url;

	/** The application name and version are not used by the stand-in. */
	public IXConnFactory(String url, String appName, String appVersion) {
		this.url = url;
	}

	/**
	 * Logs in. A wrong user name or password throws RemoteException.
	 */
	public IXConnection create(String user, String pwd, String computerName, String runAsUser) throws RemoteException {
		StandinRepository repo = StandinRepository.forUrl(url);
		StandinRepository.Port port = repo.login(user, pwd, runAsUser);
		return new IXConnection(port);
	}
}
