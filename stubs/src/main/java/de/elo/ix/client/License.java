// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Licence data of the server.
 */
public class License {

	private String licensee;

	private int nbOfServerLicenses;

	public License() {
	}

	public String getLicensee() {
		return licensee;
	}

	public void setLicensee(String licensee) {
		this.licensee = licensee;
	}

	public int getNbOfServerLicenses() {
		return nbOfServerLicenses;
	}

	public void setNbOfServerLicenses(int nbOfServerLicenses) {
		this.nbOfServerLicenses = nbOfServerLicenses;
	}
}
