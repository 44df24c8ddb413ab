// Stand-in for the maker's licence library (eu.fenvatia.license), which can't be had: it refuses every
// licence file. Written from the daemon's calls only. See stubs/ in the README.
package eu.fenvatia.license;

/**
 * A product named in a licence certificate.
 */
public final class Product {

	private Product() {
	}
}
