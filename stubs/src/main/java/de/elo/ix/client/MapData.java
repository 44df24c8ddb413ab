// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Map data (key/value items) of an object in a map domain.
 */
public class MapData {

	private String domainName;

	private String id;

	private String guid;

	private KeyValue[] items;

	public MapData() {
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public KeyValue[] getItems() {
		return items;
	}

	public void setItems(KeyValue[] items) {
		this.items = items;
	}
}
