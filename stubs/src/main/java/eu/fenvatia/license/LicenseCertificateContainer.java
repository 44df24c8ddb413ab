// Stand-in for the maker's licence library (eu.fenvatia.license), which can't be had: it refuses every
// licence file. Written from the daemon's calls only. See stubs/ in the README.
package eu.fenvatia.license;

import java.io.File;

/**
 * A container holding a certificate in encrypted form. The stand-in knows no container format.
 */
public final class LicenseCertificateContainer {

	private LicenseCertificateContainer() {
	}

	public static boolean isContainerFile(File file) {
		return false;
	}

	public static LicenseCertificateContainer load(File file) throws Exception {
		throw LicenseCertificate.refused(file.getName());
	}

	public String getCryptedVersion() {
		return null;
	}
}
