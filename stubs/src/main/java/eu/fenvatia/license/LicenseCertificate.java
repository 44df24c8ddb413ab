// Stand-in for the maker's licence library (eu.fenvatia.license), which can't be had: it refuses every
// licence file, so no certificate is ever loaded. Written from the daemon's calls only. See stubs/ in the README.
package eu.fenvatia.license;

import java.io.File;
import java.io.InputStream;

/**
 * A licence certificate. Loading always fails: this build holds no key to verify a licence with.
 */
public final class LicenseCertificate {

	private LicenseCertificate() {
	}

	public static LicenseCertificate load(File file, String licensee) throws Exception {
		throw refused(file.getName());
	}

	public static LicenseCertificate load(InputStream in, String licensee) throws Exception {
		throw refused("stream");
	}

	static Exception refused(String what) {
		return new Exception("Licence " + what + " refused: this build has no licence verification (eu.fenvatia.license stand-in)");
	}

	public long getIssueDate() {
		return 0;
	}

	public long getValidUntil() {
		return 0;
	}

	/** No product is ever licensed. */
	public Product queryProduct(String productName) {
		return null;
	}

	public LicenseOption queryOption(String productName, String optionName) {
		return null;
	}
}
