// Stand-in for the repository server's client API (de.elo.*): written from the project's callers only,
// so the real client jar can take its place. See stubs/ in the README.
package de.elo.ix.client;

/**
 * One version (or attachment) of a document's content.
 */
public class DocVersion {

	private int id;

	private String guid;

	private String ext;

	private long size;

	private String url;

	private String md5;

	private String version;

	private String comment;

	private String createDateIso;

	private String updateDateIso;

	private boolean workVersion;

	private String uploadResult;

	public DocVersion() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCreateDateIso() {
		return createDateIso;
	}

	public void setCreateDateIso(String createDateIso) {
		this.createDateIso = createDateIso;
	}

	public String getUpdateDateIso() {
		return updateDateIso;
	}

	public void setUpdateDateIso(String updateDateIso) {
		this.updateDateIso = updateDateIso;
	}

	public boolean isWorkVersion() {
		return workVersion;
	}

	public void setWorkVersion(boolean workVersion) {
		this.workVersion = workVersion;
	}

	public String getUploadResult() {
		return uploadResult;
	}

	public void setUploadResult(String uploadResult) {
		this.uploadResult = uploadResult;
	}
}
