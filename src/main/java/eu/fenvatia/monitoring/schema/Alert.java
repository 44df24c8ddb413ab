package eu.fenvatia.monitoring.schema;

/**
 * Where a raised sensor is reported: a mail to the recipients, sent through an SMTP host.
 */
public class Alert {

	private String name;
	private String recipients;
	private String sender;
	private String smtpHost;
	private int smtpPort = 25;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the mail addresses, separated by ',' or ';'
	 */
	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	/**
	 * @return the sender's mail address
	 */
	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}
}
