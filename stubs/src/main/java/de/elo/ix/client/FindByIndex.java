// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * Search by index values: dates, mask, short name and keys.
 */
public class FindByIndex {

	private String xDateIso;

	private String iDateIso;

	private String maskId;

	private String name;

	private ObjKey[] objKeys;

	public FindByIndex() {
	}

	public String getXDateIso() {
		return xDateIso;
	}

	public void setXDateIso(String xDateIso) {
		this.xDateIso = xDateIso;
	}

	public String getIDateIso() {
		return iDateIso;
	}

	public void setIDateIso(String iDateIso) {
		this.iDateIso = iDateIso;
	}

	public String getMaskId() {
		return maskId;
	}

	public void setMaskId(String maskId) {
		this.maskId = maskId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ObjKey[] getObjKeys() {
		return objKeys;
	}

	public void setObjKeys(ObjKey[] objKeys) {
		this.objKeys = objKeys;
	}
}
