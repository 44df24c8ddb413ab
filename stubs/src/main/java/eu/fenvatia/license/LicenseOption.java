// Stand-in for the maker's licence library (eu.fenvatia.license), which can't be had: it refuses every
// licence file. Written from the daemon's calls only. See stubs/ in the README.
package eu.fenvatia.license;

/**
 * A named option of a licensed product.
 */
public final class LicenseOption {

	private final String value;

	LicenseOption(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
