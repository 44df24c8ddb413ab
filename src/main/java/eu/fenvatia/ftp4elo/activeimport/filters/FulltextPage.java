package eu.fenvatia.ftp4elo.activeimport.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts found on one page.
 */
public class FulltextPage {
	private final List<FulltextInfo> infos = new ArrayList<FulltextInfo>();

	public List<FulltextInfo> getInfos() {
		return infos;
	}
}
