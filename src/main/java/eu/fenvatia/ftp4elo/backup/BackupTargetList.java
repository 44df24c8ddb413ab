package eu.fenvatia.ftp4elo.backup;

import java.util.ArrayList;

/**
 * The backup targets of the configuration.
 */
public class BackupTargetList extends ArrayList<BackupTarget> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param id the target id
	 * @return the target with this id, or null
	 */
	public BackupTarget getById(String id) {
		for (BackupTarget target : this) {
			if (target.getId() != null && target.getId().equals(id)) {
				return target;
			}
		}
		return null;
	}
}
