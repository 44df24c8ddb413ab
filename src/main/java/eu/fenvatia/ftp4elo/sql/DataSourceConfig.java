package eu.fenvatia.ftp4elo.sql;

/**
 * A JDBC data source that import actions write to: connection settings, the session language, a
 * script run after connecting and the quote characters for table and column names.
 */
public class DataSourceConfig {

	private String name;
	private String url;
	private String driver;
	private String userName;
	private String password;
	private String language;
	private String initSqlScript;
	private String quotePrefix = "";
	private String quoteSuffix = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the JDBC URL
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the JDBC driver class name, or null when the driver registers itself
	 */
	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the session language set after connecting, or null
	 */
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * @return SQL run after connecting, or null
	 */
	public String getInitSqlScript() {
		return initSqlScript;
	}

	public void setInitSqlScript(String initSqlScript) {
		this.initSqlScript = initSqlScript;
	}

	public String getQuotePrefix() {
		return quotePrefix;
	}

	public void setQuotePrefix(String quotePrefix) {
		this.quotePrefix = quotePrefix == null ? "" : quotePrefix;
	}

	public String getQuoteSuffix() {
		return quoteSuffix;
	}

	public void setQuoteSuffix(String quoteSuffix) {
		this.quoteSuffix = quoteSuffix == null ? "" : quoteSuffix;
	}

	/**
	 * Quotes each dot-separated part of a table (or column) name, e.g. dbo.table gives
	 * [dbo].[table] with the quotes [ and ].
	 * 
	 * @param tableName the plain name
	 * @return the quoted name
	 */
	public String escapeTableName(String tableName) {
		StringBuilder ret = new StringBuilder();
		for (String part : tableName.split("\\.", -1)) {
			if (ret.length() > 0) {
				ret.append('.');
			}
			ret.append(quotePrefix).append(part).append(quoteSuffix);
		}
		return ret.toString();
	}
}
