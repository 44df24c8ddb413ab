/*
 * Groups repository instances in a HashMap keyed by string, and getRepositoriesByType builds its
 * result as a fresh list.
 */
package eu.fenvatia.ftp4elo;

import java.util.ArrayList;
import java.util.HashMap;

public class ELOFtpRepositoryMap extends HashMap<String, ELOFtpRepositoryImpl> {
	public ArrayList<ELOFtpRepositoryImpl> getRepositoriesByType(String type) {
		ArrayList<ELOFtpRepositoryImpl> ret = new ArrayList<ELOFtpRepositoryImpl>();
		for (ELOFtpRepositoryImpl impl : this.values()) {
			
		}
		return ret;
	}
}
