package eu.fenvatia.ftp4elo;

import java.util.ArrayList;
import java.util.List;

/**
 * The repositories of the configuration.
 */
public class RepositoryList extends ArrayList<ELOFtpIXConfig> {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the repositories of type ELO (or without a type), in configured order
	 */
	public ELOFtpIXConfig[] getELORepositories() {
		List<ELOFtpIXConfig> ret = new ArrayList<ELOFtpIXConfig>();
		for (ELOFtpIXConfig config : this) {
			if (config.getType() == null || config.getType().length() == 0 || config.getType().equalsIgnoreCase(ELOFtpIXConfig.TYPE_ELO)) {
				ret.add(config);
			}
		}
		return ret.toArray(new ELOFtpIXConfig[0]);
	}

	/**
	 * @return the repositories of type SAP, in configured order
	 */
	public ELOFtpIXConfig[] getSAPRepositories() {
		List<ELOFtpIXConfig> ret = new ArrayList<ELOFtpIXConfig>();
		for (ELOFtpIXConfig config : this) {
			if (ELOFtpIXConfig.TYPE_SAP.equalsIgnoreCase(config.getType())) {
				ret.add(config);
			}
		}
		return ret.toArray(new ELOFtpIXConfig[0]);
	}

	/**
	 * @param aliasName an alias (any case)
	 * @return the repository with this alias, or null
	 */
	public ELOFtpIXConfig getByAliasName(String aliasName) {
		for (ELOFtpIXConfig config : this) {
			if (config.getAliasName() != null && config.getAliasName().equalsIgnoreCase(aliasName)) {
				return config;
			}
		}
		return null;
	}
}
